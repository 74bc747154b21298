package fi.jalriria.localdating

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.work.WorkInfo
import app.dating.ui.EnableLocationFragment
import app.dating.ui.OfferStackFragment
import com.firebase.ui.auth.StandInSignInActivity
import com.google.gson.JsonArray
import com.google.gson.JsonParser
import fi.jalriria.localdating.pages.PhotoPage
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import resources.ViewIds
import server.DatingServer
import java.io.File
import java.time.Duration
import java.util.Calendar

/**
 * Routing by state, sign in (and the 401 re-login), register, sign out and location,
 * each from the screen or event that starts it, on the stub server.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AccountJobsTest {

    private var server: DatingServer? = null
    private val app get() = AppHost.app

    /**
     * WorkManager and androidx.startup keep their instance in statics, which outlive the test's
     * application: without this, a second test's work would run against the first test's app.
     */
    @After
    fun stopServer() {
        server?.stop()
    }

    @Test
    fun noUserOpensOnboardingAndItsSignInLogsTheUserIn() {
        // The field keeps the server so that the @After method can stop it, even when the test
        // fails.
        val server = AppHost.start().also { server = it }
        server.registerUser("anna", "Anna", 1, 30, 60.17, 24.94)
        val main = launch()
        // Without a signed-in user the activity starts onboarding for a result instead of loading.
        AppHost.idle()
        // no signed-in user: onboarding is started for the sign-in result
        val onboardingRequest = shadowOf(main.get()).nextStartedActivityForResult
        assertEquals(DatingOnboardingActivity::class.java.name, onboardingRequest.intent.component?.className)
        // The main activity is paused and stopped while onboarding runs, as it would be behind
        // another screen.
        main.pause().stop()

        val onboarding = Robolectric.buildActivity(DatingOnboardingActivity::class.java, onboardingRequest.intent).setup()
        AppHost.idle()
        AppHost.screenshot(onboarding.get(), "signin-onboarding")
        onboarding.get().findViewById<Button>(ViewIds.firstButton).performClick()
        val signInRequest = shadowOf(onboarding.get()).nextStartedActivityForResult
        assertEquals(StandInSignInActivity::class.java.name, signInRequest.intent.component?.className)
        // the sign-in screen signs anna in and answers RESULT_OK
        val signIn = Robolectric.buildActivity(StandInSignInActivity::class.java,
            Intent(signInRequest.intent).putExtra(StandInSignInActivity.EXTRA_UID, "anna")).create().get()
        // The sign-in screen finishes in onCreate, having already set its result.
        assertTrue(signIn.isFinishing)
        shadowOf(onboarding.get()).receiveResult(signInRequest.intent, Activity.RESULT_OK, null)
        AppHost.idle()
        assertTrue(onboarding.get().isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(onboarding.get()).resultCode)

        // The result must be delivered between restart and resume, in the order the activity
        // receives it.
        main.restart()
        shadowOf(main.get()).receiveResult(onboardingRequest.intent, Activity.RESULT_OK, null)
        main.resume()
        // The login runs as background work; 30 s allows for its network round trip.
        AppHost.waitUntil(30) { app.userDetails.hasKey("access_token") }
        AppHost.awaitWork()
        // anna is known but has no location the server took from this device yet
        AppHost.waitUntil { main.get().supportFragmentManager.findFragmentByTag("enable_location_fragment") is EnableLocationFragment }
        AppHost.idle()
        AppHost.screenshot(main.get(), "signin-enable-location")
        assertEquals(server.profileId("anna"), app.userDetails.getString("profile_id"))
        // Exactly one login ran, and it succeeded.
        assertEquals(listOf(WorkInfo.State.SUCCEEDED), AppHost.workStates("login"))
        val guides = AppHost.offMain { app.datingDao.getAllOffers() }.filter { it.offerCause == OfferCause.GUIDE.ordinal }
        // A new login stores six guide cards as offers.
        assertEquals(6, guides.size)
    }

    @Test
    fun unauthorizedAnswerDropsTheTokenAndLogsInAgain() {
        val server = AppHost.start().also { server = it }
        server.registerUser("anna", "Anna", 1, 30, 60.17, 24.94)
        server.registerUser("ben", "Ben", 0, 32, 60.18, 24.95)
        val main = AppHost.launch("anna")
        // the server does not know the stored token any more
        app.userDetails.putString("access_token", "token-the-server-dropped")
        // A user added after the first load can only arrive through a load made with the new
        // token.
        server.registerUser("cara", "Carl", 0, 35, 60.19, 24.96)
        pullToRefresh(main.get())
        AppHost.waitUntil(30) { app.userDetails.getString("access_token").let { it != null && it != "token-the-server-dropped" } }
        AppHost.awaitWork()
        AppHost.waitUntil { main.get().supportFragmentManager.findFragmentByTag("main_fragment") is OfferStackFragment }
        // Two logins: the one at launch and the one after the 401.
        assertEquals(2, AppHost.workStates("login").size)
        // the loads after the new login reach the server with the new token
        assertTrue(AppHost.offMain { app.datingDao.getAllOffers() }.any { it.name == "Carl" })
        assertEquals(server.profileId("anna"), app.userDetails.getString("profile_id"))
    }

    @Test
    fun unknownUserRegistersThroughTheWizardWithPhotos() {
        val server = AppHost.start().also { server = it }
        server.registerUser("ben", "Ben", 0, 32, 60.18, 24.95)
        AppHost.signIn("nina")
        AppHost.locate(60.17, 24.94)
        val main = launch()
        // the server answers the login 404: not registered
        AppHost.waitUntil(30) { main.get().supportFragmentManager.findFragmentByTag("register_fragment")?.isVisible == true }
        AppHost.idle()
        AppHost.screenshot(main.get(), "register-wizard")
        assertFalse(app.userDetails.hasKey("access_token"))

        // what the wizard pages store, then its finish
        val details = app.userDetails
        details.putString("name", "Nina")
        // 27 years and 3 days ago, so the age is 27 and the birthday is not close enough to change
        // it.
        details.putDate("birth_date", Calendar.getInstance().apply { add(Calendar.YEAR, -27); add(Calendar.DAY_OF_YEAR, -3) }.time)
        details.putBoolean("is_man", false)
        details.putBoolean("interested_in_man", true)
        details.putInt("age_range_min", 25)
        details.putInt("age_range_max", 40)
        // 0.5 stored units, the same scale checked in the units tests.
        details.putFloat("distance_max", 0.5f)
        details.putString("description", "Likes long walks")
        details.putBoolean("accept_terms", true)
        // Only candidates marked true are uploaded: 3 given, 2 expected.
        details.putCandidates("profile_images_candidates", listOf(
            PhotoPage.PhotoCandidate(photoFile("first", Color.RED), true),
            PhotoPage.PhotoCandidate(photoFile("rejected", Color.BLACK), false),
            PhotoPage.PhotoCandidate(photoFile("second", Color.BLUE), true)))
        (main.get().supportFragmentManager.findFragmentByTag("register_fragment") as RegisterFragment).onWizardFinished()

        // A try that fails (the worker reads the app's log while other threads add to it) runs again after
        // WorkManager's 30 s backoff: the device's clock moves a second a check, as the user waits.
        AppHost.waitUntil(60) { app.userDetails.hasKey("access_token").also { if (!it) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) } }
        AppHost.awaitWork(seconds = 60)
        AppHost.waitUntil(30) { main.get().supportFragmentManager.findFragmentByTag("main_fragment") is OfferStackFragment }
        assertEquals(server.profileId("nina"), app.userDetails.getString("profile_id"))
        // the two valid photos were uploaded and registered (the rejected one was not); the app keeps their ids
        val photoIds = app.userDetails.getCandidates("profile_images_candidates")!!.map { it.image!! }
        assertEquals(2, photoIds.size)
        // The ids stored back in place of the file paths are alphanumeric server ids.
        assertTrue(photoIds.all { it.matches(Regex("[a-zA-Z0-9]+")) })
        // ben nearby is offered nina, as she registered her
        val offers = api(server, "ben", "GET", "/profile/offers")
        val nina = offers.map { it.asJsonObject.getAsJsonObject("profile") }.single { it["name"].asString == "Nina" }
        assertEquals("Likes long walks", nina["description"].asString)
        assertEquals(27, nina["age"].asInt)
        // The first photo is the main one, the rest follow in upload order.
        assertEquals(photoIds, listOf(nina["photo"].asString) + nina.getAsJsonArray("photos").map { it.asString })
        // the offer stack asks for its offers once it shows, which may be after the work above
        AppHost.waitUntil { AppHost.offMain { app.datingDao.getAllOffers() }.any { it.name == "Ben" } }
    }

    @Test
    fun signOutMenuItemClearsTheDatabaseAndOpensOnboarding() {
        val server = AppHost.start().also { server = it }
        server.registerUser("anna", "Anna", 1, 30, 60.17, 24.94)
        server.registerUser("ben", "Ben", 0, 32, 60.18, 24.95)
        val main = AppHost.launch("anna")
        assertTrue(AppHost.offMain { app.datingDao.getAllOffers() }.isNotEmpty())

        val signOut = main.get().findViewById<Toolbar>(ViewIds.toolbar).menu.findItem(ViewIds.signOut)
        assertNotNull(signOut)
        // The sign-out item must report that it handled the selection.
        assertTrue(main.get().onOptionsItemSelected(signOut))
        AppHost.waitUntil { AppHost.offMain { app.datingDao.getAllOffers() }.isEmpty() }
        assertNull(com.google.firebase.auth.FirebaseAuth.getInstance().currentUser)
        assertFalse(app.userDetails.hasKey("access_token"))
        assertEquals(DatingOnboardingActivity::class.java.name,
            shadowOf(main.get()).nextStartedActivityForResult.intent.component?.className)
        // a refresh without a token loads nothing
        val loads = AppHost.workStates("offers").size
        // With the token gone, no new work tagged "offers" may be enqueued.
        pullToRefresh(main.get())
        AppHost.idle()
        assertEquals(loads, AppHost.workStates("offers").size)
    }

    @Test
    fun locationPermissionDialogsThenTheFixIsUploadedOnlyPastATenthOfADegree() {
        val server = AppHost.start().also { server = it }
        server.registerUser("anna", "Anna", 1, 30, 60.17, 24.94)
        server.registerUser("ben", "Ben", 0, 32, 60.18, 24.95)
        AppHost.signIn("anna")
        putFix(60.17, 24.94)
        var main = launch()
        val activity = main.get()
        AppHost.waitUntil(30) { activity.supportFragmentManager.findFragmentByTag("enable_location_fragment")?.isVisible == true }
        AppHost.awaitWork()
        AppHost.idle()

        // denied for good: the app offers the settings; back from them, the button asks again
        activity.findViewById<Button>(resources.R.id.enable_location_button).performClick()
        // The first request is denied without a rationale, which the app reads as denied for good.
        val denied = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(denied.requestCode, denied.requestedPermissions,
            IntArray(denied.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        AppHost.idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppHost.idle()
        // Started activities are drained until the app settings intent is found.
        assertTrue(generateSequence { shadowOf(activity).nextStartedActivity }.any { it.action == Settings.ACTION_APPLICATION_DETAILS_SETTINGS })
        activity.findViewById<Button>(resources.R.id.enable_location_button).performClick()
        val first = shadowOf(activity).lastRequestedPermission
        assertNotSame(denied, first)
        val asked = first.requestedPermissions.toList()
        assertTrue(asked.containsAll(listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)))
        // the user denies once: the app explains and asks again
        asked.forEach { shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(it, true) }
        activity.onRequestPermissionsResult(first.requestCode, first.requestedPermissions,
            IntArray(asked.size) { PackageManager.PERMISSION_DENIED })
        AppHost.idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        screenshot(dialog.window!!.decorView, "location-permission-dialog")
        // the screen turns while the dialog shows: the new one still knows what it asked
        val state = Bundle()
        // Saved state carries the pending request across recreation; a new request code shows it
        // was not reused.
        main.pause().stop().saveInstanceState(state).destroy()
        main = Robolectric.buildActivity(MainActivity::class.java, activity.intent).setup(state)
        AppHost.idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppHost.idle()
        val second = shadowOf(main.get()).lastRequestedPermission
        assertNotEquals(first.requestCode, second.requestCode)
        // Granted in the shadow as well, so checks after the callback see the permission.
        shadowOf(app).grantPermissions(*second.requestedPermissions)
        main.get().onRequestPermissionsResult(second.requestCode, second.requestedPermissions,
            IntArray(second.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })

        AppHost.waitUntil(30) { main.get().supportFragmentManager.findFragmentByTag("main_fragment") is OfferStackFragment }
        AppHost.awaitWork()
        // The first fix is uploaded, and the device stores it as the server's latitude.
        assertEquals(60.17, serverLat(server, "anna"), 0.001)
        assertEquals(60.17f, app.userDetails.getFloat("server_lat"), 0.001f)
        // the offer stack asks for its offers once it shows, which may be after the work above
        AppHost.waitUntil { AppHost.offMain { app.datingDao.getAllOffers() }.any { it.name == "Ben" } }
        val uploads = AppHost.workStates("update-location").size

        // a move of 0.03 degrees is stored but not sent
        putFix(60.20, 24.94)
        requestFixAfter30Seconds(main)
        AppHost.waitUntil { app.userDetails.getFloat("lat") == 60.20f }
        AppHost.awaitWork()
        assertEquals(uploads, AppHost.workStates("update-location").size)
        assertEquals(60.17, serverLat(server, "anna"), 0.001)

        // 0.15 degrees further on is sent
        putFix(60.35, 24.94)
        requestFixAfter30Seconds(main)
        AppHost.waitUntil(30) { app.userDetails.getFloat("server_lat") == 60.35f }
        AppHost.awaitWork()
        assertEquals(60.35, serverLat(server, "anna"), 0.001)
    }

    // ---- helpers ----

    private fun launch(): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)!!).setup()

    /** What a pull on the list does: the refresh listener MainActivity set on its SwipeRefreshLayout. */
    private fun pullToRefresh(activity: MainActivity) {
        val layout = activity.findViewById<androidx.swiperefreshlayout.widget.SwipeRefreshLayout>(ViewIds.swipeRefresh)
        // The listener is private inside SwipeRefreshLayout, so it is read by reflection; renaming
        // that field breaks this at run time.
        val field = androidx.swiperefreshlayout.widget.SwipeRefreshLayout::class.java.getDeclaredField("mListener")
        field.isAccessible = true
        (field.get(layout) as androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    /** A new GPS fix in the device's LocationManager, without granting anything. */
    private fun putFix(lat: Double, lng: Double) {
        val manager = app.getSystemService(LocationManager::class.java)
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            // A recent time and 5 m accuracy, so the fix reads as fresh and precise.
            latitude = lat; longitude = lng; time = System.currentTimeMillis(); accuracy = 5f
        })
    }

    /**
     * The activity asks for a fix again on a resume once 30 s have passed since the request time it
     * stored; that record is moved back 31 s, as 31 s of waiting would.
     */
    private fun requestFixAfter30Seconds(main: ActivityController<MainActivity>) {
        main.pause()
        // 31,000 ms back puts the stored request time just past the 30 s limit.
        app.userDetails.putLong("last_location_update_request", app.userDetails.getLong("last_location_update_request") - 31_000)
        main.resume()
        AppHost.idle()
    }

    /** A dialog draws in its own window, which the activity's screenshot leaves out. */
    private fun screenshot(view: android.view.View, name: String) {
        // At least 1 × 1, since a zero-size bitmap cannot be created before layout.
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(android.graphics.Canvas(bitmap))
        // The output directory is created if it does not exist.
        File("target/screens/$name.png").absoluteFile.apply { parentFile.mkdirs() }.outputStream()
            .use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    private fun photoFile(name: String, color: Int): String {
        // A 64 × 48 single-color image; the color tells the files apart.
        val bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        val file = File(app.cacheDir, "$name.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file.absolutePath
    }

    private fun serverLat(server: DatingServer, token: String): Double {
        // Reads the server's private state by reflection; renaming state, users or lat fails only
        // at run time.
        val state = DatingServer::class.java.getDeclaredField("state").apply { isAccessible = true }.get(server)
        val user = (state.javaClass.getMethod("getUsers").invoke(state) as Map<*, *>)[token]!!
        return user.javaClass.getMethod("getLat").invoke(user) as Double
    }

    /** Calls the server as another of its users would (their own login, then the request). */
    private fun api(server: DatingServer, token: String, method: String, path: String): JsonArray = AppHost.offMain {
        // A separate client, so the app's own token is never involved.
        val http = OkHttpClient()
        val login = http.newCall(Request.Builder().url(server.baseUrl + "/login")
            .post(FormBody.Builder().add("firebase_token", token).build()).build()).execute().use { it.body!!.string() }
        val access = JsonParser.parseString(login).asJsonObject["access_token"].asString
        val request = Request.Builder().url(server.baseUrl + path).header("X-Access-Token", access)
            .method(method, if (method == "GET") null else FormBody.Builder().build()).build()
        // Blocking calls, which is why they run off the main thread.
        JsonParser.parseString(http.newCall(request).execute().use { it.body!!.string() }).asJsonArray
    }
}
