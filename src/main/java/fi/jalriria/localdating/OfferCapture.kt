/*
 * Stores each Offer passed to it in a shared ref, so the caller can read it after the callback
 * returns.
 */
package fi.jalriria.localdating

import app.dating.ui.Offer
import kotlin.jvm.internal.Ref

class OfferCapture(private val offerRef: Ref.ObjectRef<Offer>) : (Offer) -> Unit {
    fun setOffer(offer: Offer) {
        offerRef.element = offer
    }

    override fun invoke(offer: Offer) {
        setOffer(offer)
    }
}
