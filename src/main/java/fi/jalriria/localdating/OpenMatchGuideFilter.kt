/*
 * Accepts any MatchesFragment and rejects all other fragment types, without checking fragment
 * state.
 */
package fi.jalriria.localdating

import androidx.fragment.app.Fragment
import app.dating.ui.MatchesFragment

object OpenMatchGuideFilter : (Fragment) -> Boolean {
    override fun invoke(fragment: Fragment): Boolean {
        return fragment is MatchesFragment
    }
}
