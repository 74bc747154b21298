/*
 * A zero-argument function object that, when invoked, starts a purchase of the app's boost SKU.
 */
package app.dating.ui

import fi.jalriria.localdating.MainApplication

class RefreshOffersAction(
    private val app: MainApplication
) : () -> Unit {
    override fun invoke() {
        app.purchaseSku(app.boostSku, 17391)
    }
}
