package fi.jalriria.localdating

import android.Manifest
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import androidx.startup.InitializationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import androidx.work.WorkManager
import com.google.firebase.auth.FirebaseAuth
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import app.dating.ui.OfferStackFragment
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import resources.BuildConfig
import server.DatingServer
import java.io.File
import java.time.Duration

/**
 * The host's part for the job tests, as a device and its user would do it: the stub server at the
 * base-URL setting, a connected network, the manifest's content providers, a signed-in user, a location fix, the main
 * looper run frame by frame while background work finishes.
 */
object AppHost {

    /**
     * Set by the first start in this JVM. Later starts swap in a new WorkManager instead of
     * running the startup provider again.
     */
    private var initialized = false

    val app: MainApplication get() = RuntimeEnvironment.getApplication() as MainApplication

    /** Starts a fresh stub server and points the app at it; call before the app talks to it. */
    fun start(): DatingServer {
        val server = DatingServer()
        // Set before the app first reads it, so every request goes to this test's server.
        BuildConfig.BASE_URL = server.start()
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        // The app may read the old NetworkInfo or the active network's capabilities. Both report
        // one connected, validated Wi-Fi network.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        // The guide overlays and the buy wall animate without end: frames come only as the main
        // looper's clock moves, a device's 16 ms apart (Robolectric would otherwise draw the next
        // frame at once, forever, and idling the looper would never end).
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        // Each test is a fresh device: WorkManager's statics outlive the test's app, so the work of an
        // earlier test is cancelled and a new instance serves this one.
        if (initialized) {
            // May be null when no instance exists yet, so there is nothing to cancel.
            WorkManagerImpl.getInstance()?.cancelAllWork()
            val config = Configuration.Builder().build()
            // From here on getInstance returns this instance, which has none of the earlier test's
            // work.
            WorkManagerImpl.setDelegate(WorkManagerImpl(app, config, WorkManagerTaskExecutor(config.taskExecutor)))
        } else {
            // The authority must match the provider's entry in the manifest, or the startup
            // initializers never run.
            Robolectric.setupContentProvider(InitializationProvider::class.java, "fi.jalriria.localdating.androidx-startup")
            initialized = true
        }
        return server
    }

    /** A fresh server with Anna near Helsinki: Ben and Carl to be offered, Dan a match who wrote first, Eric (at [ericLat]) who likes her. */
    fun startWithPeople(ericLat: Double = 60.15): DatingServer {
        val server = start()
        // Likes both ways make Dan a match, and his message goes into that match. Eric's one-way
        // like makes him a liker. The default 60.15 puts him about 0.02° of latitude, roughly 2.2
        // km, south of Anna.
        server.registerUser("anna", "Anna", 1, 30, 60.17, 24.94)
        server.registerUser("ben", "Ben", 0, 32, 60.18, 24.95)
        server.registerUser("carl", "Carl", 0, 35, 60.19, 24.96)
        server.registerUser("dan", "Dan", 0, 33, 60.16, 24.93)
        server.like("dan", "anna")
        server.like("anna", "dan")
        server.sendMessage("dan", "anna", "Hi Anna")
        server.registerUser("eric", "Eric", 0, 31, ericLat, 24.92)
        server.like("eric", "anna")
        return server
    }

    fun signIn(uid: String) = FirebaseAuth.getInstance().signInLocally(uid)

    /** Grants the location permissions and puts a GPS fix in the device's LocationManager. */
    fun locate(lat: Double, lng: Double) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val manager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            // A fix taken now with 5 m accuracy.
            latitude = lat; longitude = lng; time = System.currentTimeMillis(); accuracy = 5f
        }
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(manager).simulateLocation(location)
    }

    /** Signs [user] in near Helsinki, starts MainActivity by the launcher intent and waits for the offer stack. */
    fun launch(user: String): ActivityController<MainActivity> {
        signIn(user)
        locate(60.17, 24.94)
        // The launch intent exists only while the manifest declares a launcher activity.
        val controller = Robolectric.buildActivity(MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)!!).setup()
        val manager = controller.get().supportFragmentManager
        // The offer stack comes first, then the loads finish, and only then may the location
        // screen still be closing.
        waitUntil(30) { manager.findFragmentByTag("main_fragment") is OfferStackFragment }
        awaitWork()
        waitUntil { manager.findFragmentByTag("enable_location_fragment") == null }
        return controller
    }

    /**
     * Waits for the buy wall the app shows on start to a user without premium: true when it shows,
     * false when another commit of the offer stack overtook it (it then stands over the wall). A match
     * made before the start shows its screen, over the wall or under it: the user goes back from it.
     */
    fun awaitBuyWall(activity: MainActivity): Boolean {
        val manager = activity.supportFragmentManager
        fun wall() = manager.findFragmentByTag("buy-wall-fragment")
        // Waits for the wall's back-stack entry first. Otherwise the check below could pass before
        // the wall was ever committed, since main_fragment is already visible.
        waitUntil(30) { (0 until manager.backStackEntryCount).any { manager.getBackStackEntryAt(it).name == "buy-wall-backstack" } }
        waitUntil {
            leaveNewMatch(activity)
            // The second arm is the overtaken case: the wall was never added and the offer stack
            // shows.
            wall()?.isResumed == true || (wall()?.isAdded != true && manager.findFragmentByTag("main_fragment")?.isVisible == true)
        }
        return wall()?.isResumed == true
    }

    /** The user goes back from a new match's screen when it shows: the app shows it over any screen once the matches load. */
    fun leaveNewMatch(activity: MainActivity) {
        // Match screens carry the match_fragment_ tag prefix. Back pops only the one that is
        // resumed.
        if (activity.supportFragmentManager.fragments.any { it.tag.orEmpty().startsWith("match_fragment_") && it.isResumed }) activity.onBackPressed()
    }

    /** The user closes the start-up buy wall when it shows. */
    fun closeBuyWall(activity: MainActivity) {
        if (awaitBuyWall(activity)) {
            activity.findViewById<View>(R.id.close_button).performClick()
            // The wall counts as closed only once its fragment is removed.
            waitUntil { activity.supportFragmentManager.findFragmentByTag("buy-wall-fragment")?.isAdded != true }
        }
    }

    /** Logs in to the server's API as [token], as that user's own app would; the login answer. */
    fun loginAs(server: DatingServer, token: String): JsonObject {
        val response = OkHttpClient().newCall(Request.Builder().url(server.baseUrl + "/login")
            .post(FormBody.Builder().add("firebase_token", token).build()).build()).execute()
        // A non-200 answer fails here and names its code.
        check(response.code == 200) { "login answered ${response.code}" }
        return JsonParser.parseString(response.body!!.string()).asJsonObject
    }

    /** Room refuses the main thread (the test's): runs [block] on another one and waits. */
    fun <T> offMain(block: () -> T): T {
        var result: Result<T>? = null
        // A failure is caught on the thread and rethrown on the test's thread, so the test reports
        // it.
        val thread = Thread { result = runCatching(block) }
        thread.start()
        // join also makes result visible to this thread.
        thread.join()
        return result!!.getOrThrow()
    }

    /** Runs what the main looper has due and lets a frame pass (the Choreographer is paused: views lay out and post on frames). */
    fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))

    /** Runs the main looper until [done] holds, while background threads go on; fails after [seconds]. */
    fun waitUntil(seconds: Int = 20, done: () -> Boolean) {
        // With the default 20 s the deadline is now + 20,000 ms.
        val end = System.currentTimeMillis() + seconds * 1000L
        while (true) {
            idle()
            // Checked before the deadline, so a condition met on the last round still passes.
            if (done()) return
            check(System.currentTimeMillis() < end) { "condition not met in $seconds s" }
            // Real time for the background threads (work, server) to progress.
            Thread.sleep(50)
            // The device's clock moves on too, so animations and delayed posts finish.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
    }

    /** Waits until no work tagged [tag] is enqueued or running. */
    fun awaitWork(tag: String = "loading_work_tag", seconds: Int = 30) = waitUntil(seconds) {
        // Passes at once on an empty list, so work must already be enqueued when this is called.
        // Succeeded, failed and cancelled all count as finished.
        WorkManager.getInstance(app).getWorkInfosByTag(tag).get().none { !it.state.isFinished }
    }

    /**
     * Finished work is included, so the count grows with each enqueued load.
     */
    fun workStates(tag: String): List<WorkInfo.State> =
        WorkManager.getInstance(app).getWorkInfosByTag(tag).get().map { it.state }

    /**
     * Saves what the window shows to target/screens/NAME.png (native graphics). View animations (the
     * fragments' fades) advance only as a device's frames draw, which Robolectric's window never does:
     * they are ended first, as they would have ended by now, so a view that faded out is gone.
     */
    fun screenshot(activity: Activity, name: String): File {
        val view = activity.window.decorView
        endAnimations(view)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // createBitmap rejects a zero width or height, which a window not yet laid out has.
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/screens/$name.png").absoluteFile
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }

    private fun endAnimations(view: View) {
        view.clearAnimation()
        if (view is ViewGroup) {
            // Drops views kept only to play their exit animation.
            view.clearDisappearingChildren()
            (0 until view.childCount).forEach { endAnimations(view.getChildAt(it)) }
        }
    }
}
