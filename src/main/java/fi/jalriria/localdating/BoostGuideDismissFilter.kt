/*
 * Fragment predicate that returns true for any OfferStackFragment, with no check of its state.
 */
package fi.jalriria.localdating

import androidx.fragment.app.Fragment
import app.dating.ui.OfferStackFragment

object BoostGuideDismissFilter : (Fragment) -> Boolean {
    override fun invoke(fragment: Fragment): Boolean {
        return fragment is OfferStackFragment
    }
}
