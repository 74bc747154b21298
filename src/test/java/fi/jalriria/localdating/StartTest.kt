/*
 * Launches the app signed in as Anna against a server with one other user, Ben, takes a
 * screenshot, and checks that the offer stack holds only Ben.
 */
package fi.jalriria.localdating

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {

    @Test
    fun launcherReachesOfferStackForRegisteredUserWithLocation() {
        val server = AppHost.start()
        server.registerUser("anna", "Anna", 1, 30, 60.17, 24.94)
        server.registerUser("ben", "Ben", 0, 32, 60.18, 24.95)
        val activity = AppHost.launch("anna").get()
        AppHost.screenshot(activity, "start-offer-stack")
        // Guide offers are left out, so only offers coming from the server are compared.
        assertEquals(listOf("Ben"), AppHost.offMain { AppHost.app.datingDao.getAllOffers() }.filter { it.offerCause != OfferCause.GUIDE.ordinal }.map { it.name })
        server.stop()
    }
}
