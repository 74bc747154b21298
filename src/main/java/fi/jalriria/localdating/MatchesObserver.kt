package fi.jalriria.localdating

import androidx.lifecycle.Observer
import nl.dionsegijn.konfetti.KonfettiView
import nl.dionsegijn.konfetti.models.Shape
import nl.dionsegijn.konfetti.models.Size
import ui.Match
import app.dating.ui.MatchDetailFragment
import unnamed.runAction

class MatchesObserver(private val activity: MainActivity, private val dao: LocalDatingDao) :
    Observer<List<Match>> {
    override fun onChanged(matches: List<Match>) {
        Logger.logDebug("LocalDating", "matches updated")
        // An empty list does nothing; each match gets its own fragment and confetti burst in turn.
        for (match in matches) {
            val tag = "match_fragment_%s".format(match.matchId)
            Logger.logDebug("LocalDating", "showing match ${match.matchId}")
            // The state change and save run through runAction, off this callback, so the fragment
            // may show before the match is stored as SEEN.
            runAction {
                match.matchState = ConversationState.SEEN.ordinal
                dao.updateMatch(match)
            }

            // REPLACE with a per-match tag means several matches in one update leave only the last
            // one visible.
            activity.commitFragment(
                method = MainActivity.TransactionMethod.REPLACE,
                fragment = MatchDetailFragment.newInstance(match.matchId),
                tag = tag,
                transactionTag = "main-backstack"
            )

            val viewKonfetti = activity.findViewById<KonfettiView>(R.id.viewKonfetti)
            viewKonfetti.build()
                .addColors(-256, -16711936, -65281)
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
