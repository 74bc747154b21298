/*
 * Routes taps on offer cards. A plain tap starts a report of the offer, while an info request
 * opens the offer's profile once the keep-swiping guide has been seen.
 */
package app.dating.ui

import fi.jalriria.localdating.AppLog
import fi.jalriria.localdating.MainApplication
import fi.jalriria.localdating.MainActivity
import fi.jalriria.localdating.ProfileFragment
import app.dating.ui.OfferStackFragment.OfferAdapter
import app.dating.ui.OfferStackFragment.OfferClickListener

class OfferClickHandler(
    private val adapter: OfferAdapter,
    private val fragment: OfferStackFragment,
    private val app: MainApplication
) : OfferClickListener {
    override fun onItemClicked(position: Int) {
        fragment.reportOffer()
    }

    /**
     * Until KEEP_SWIPING_GUIDE is seen, info requests only log. After that, an out-of-range
     * position opens no profile, but OPEN_PROFILE_GUIDE is still marked seen and the guide is
     * refreshed.
     */
    override fun onItemInfoRequested(position: Int) {
        AppLog.logDebug("LocalDating", "offer ${position} clicked")
        if (app.hasSeenGuide(MainActivity.Guide.KEEP_SWIPING_GUIDE)) {
            adapter.offers?.getOrNull(position)?.let { offer ->
                (fragment.activity as MainActivity?)?.showProfile(
                    offer.offerId,
                    ProfileFragment.Companion.ProfileType.OFFER
                )
            }
            app.markGuideSeen(MainActivity.Guide.OPEN_PROFILE_GUIDE)
            (fragment.activity as MainActivity?)?.updateGuide()
        }
    }
}
