package fi.jalriria.localdating

import androidx.fragment.app.Fragment
import app.dating.ui.MatchDetailFragment

/**
 * Same test as KeepSwipingGuideFilter; either object can be passed where a Fragment predicate is
 * expected.
 */
object KeepSwipingGuideDismissFilter : (Fragment) -> Boolean {
    /**
     * Same check as invoke; the two must stay in step.
     */
    fun isMatchFragment(fragment: Fragment): Boolean {
        return fragment is MatchDetailFragment
    }

    /**
     * Subclasses of MatchDetailFragment match too; keep this and isMatchFragment alike.
     */
    override fun invoke(fragment: Fragment): Boolean {
        return fragment is MatchDetailFragment
    }
}
