/*
 * Accepts a MatchDetailFragment or an OfferStackFragment and rejects every other fragment type,
 * without checking any fragment state.
 */
package fi.jalriria.localdating

import androidx.fragment.app.Fragment
import app.dating.ui.MatchDetailFragment
import app.dating.ui.OfferStackFragment

object MatchesGuideFilter : (Fragment) -> Boolean {
    override fun invoke(fragment: Fragment): Boolean {
        return fragment is MatchDetailFragment || fragment is OfferStackFragment
    }
}
