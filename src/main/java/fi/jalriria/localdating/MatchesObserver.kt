package fi.jalriria.localdating

import android.graphics.Color
import androidx.lifecycle.Observer
import nl.dionsegijn.konfetti.KonfettiView
import nl.dionsegijn.konfetti.models.Shape
import nl.dionsegijn.konfetti.models.Size
import app.dating.ui.Match
import app.dating.ui.MatchDetailFragment
import unnamed.runAction

class MatchesObserver(private val activity: MainActivity, private val dao: LocalDatingDao) :
    Observer<List<Match>> {
    override fun onChanged(matches: List<Match>) {
        AppLog.logDebug("LocalDating", "matches updated")
        // An empty list does nothing; each new match gets its own fragment and confetti burst in
        // turn. Every match is emitted on each change, so only those not seen yet are celebrated.
        for (match in matches) {
            if (match.matchState != ViewState.NOT_SEEN.ordinal) continue
            val tag = "match_fragment_%s".format(match.id)
            AppLog.logDebug("LocalDating", "showing match ${match.id}")
            // The state change and save run through runAction, off this callback, so the fragment
            // may show before the match is stored as SEEN.
            runAction {
                match.matchState = ViewState.SEEN.ordinal
                dao.updateMatch(match)
            }

            // REPLACE with a per-match tag means several matches in one update leave only the last
            // one visible.
            activity.commitFragment(
                commitMethod = MainActivity.CommitMethod.REPLACE,
                fragment = MatchDetailFragment.newInstance(match.id),
                tag = tag,
                backstackTag = "main-backstack"
            )

            val viewKonfetti = activity.findViewById<KonfettiView>(R.id.viewKonfetti)
            viewKonfetti.build()
                .addColors(Color.YELLOW, Color.GREEN, Color.MAGENTA)
                .setDirection(0.0, 359.0)
                .setSpeed(1f, 5f)
                .setFadeOutEnabled(true)
                .setTimeToLive(1500L)
                .addShapes(Shape.RECT, Shape.CIRCLE)
                .addSizes(Size(12))
                .setPosition(-50f, viewKonfetti.width + 50f, -50f, -50f)
                .streamFor(900, 150L)
        }
    }
}
