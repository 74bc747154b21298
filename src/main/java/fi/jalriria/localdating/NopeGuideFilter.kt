/*
 * Gives false unless the fragment is an OfferStackFragment; then it returns canShowGuide for
 * NOPE_GUIDE on that fragment.
 */
package fi.jalriria.localdating

import androidx.fragment.app.Fragment
import app.dating.ui.OfferStackFragment

object NopeGuideFilter : (Fragment) -> Boolean {
    override fun invoke(fragment: Fragment): Boolean {
        return if (fragment !is OfferStackFragment) {
            false
        } else fragment.canShowGuide(MainActivity.Guide.NOPE_GUIDE)
    }
}
