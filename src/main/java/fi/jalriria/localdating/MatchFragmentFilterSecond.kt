package fi.jalriria.localdating

import androidx.fragment.app.Fragment
import app.dating.ui.MatchDetailFragment

/**
 * Same test as MatchFragmentFilter; either object can be passed where a Fragment predicate is
 * expected.
 */
object MatchFragmentFilterSecond : (Fragment) -> Boolean {
    fun isMatchFragment(fragment: Fragment): Boolean {
        return fragment is MatchDetailFragment
    }

    override fun invoke(fragment: Fragment): Boolean {
        return fragment is MatchDetailFragment
    }
}
