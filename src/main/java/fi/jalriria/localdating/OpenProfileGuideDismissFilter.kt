/*
 * Returns true only for an OfferStackFragment with a non-null currentOffer; any other fragment, or
 * one with no offer, gives false.
 */
package fi.jalriria.localdating

import androidx.fragment.app.Fragment
import app.dating.ui.OfferStackFragment

object OpenProfileGuideDismissFilter : (Fragment) -> Boolean {
    override fun invoke(fragment: Fragment): Boolean {
        return if (fragment !is OfferStackFragment) {
            false
        } else fragment.currentOffer != null
    }
}
