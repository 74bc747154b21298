package fi.jalriria.localdating

import androidx.fragment.app.Fragment
import app.dating.ui.MatchDetailFragment

/**
 * Usable as a plain predicate; invoke and isMatchFragment give the same answer.
 */
object KeepSwipingGuideFilter : (Fragment) -> Boolean {
    /**
     * Duplicates invoke's check; changing one alone splits their answers.
     */
    fun isMatchFragment(fragment: Fragment): Boolean {
        return fragment is MatchDetailFragment
    }

    override fun invoke(fragment: Fragment): Boolean {
        return fragment is MatchDetailFragment
    }
}
