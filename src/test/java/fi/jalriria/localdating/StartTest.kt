package fi.jalriria.localdating

import android.content.Intent
import app.dating.ui.OfferStackFragment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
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
        AppHost.signIn("anna")
        AppHost.locate(60.17, 24.94)
        val app = AppHost.app
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        AppHost.waitUntil(30) { activity.supportFragmentManager.findFragmentByTag("main_fragment") is OfferStackFragment }
        AppHost.awaitWork()
        AppHost.waitUntil { activity.supportFragmentManager.findFragmentByTag("enable_location_fragment") == null }
        AppHost.screenshot(activity, "start-offer-stack")
        assertEquals(listOf("Ben"), AppHost.offMain { app.datingDao.getAllOffers() }.filter { it.offerCause != OfferCause.GUIDE.ordinal }.map { it.name })
        server.stop()
    }
}
