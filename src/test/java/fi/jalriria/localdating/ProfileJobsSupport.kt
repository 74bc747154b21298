package fi.jalriria.localdating

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.media.FaceDetector
import android.net.Uri
import android.os.Looper
import java.time.Duration
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import app.terms.BaseScreen
import com.google.gson.JsonObject
import okhttp3.OkHttpClient
import okhttp3.Request
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowActivity
import resources.ViewIds
import server.DatingServer
import java.io.File

/**
 * The face finder of the device: Robolectric's android.media.FaceDetector finds no face in any
 * picture, so the job tests use this one, which counts a face where a skin-coloured area covers at
 * least a twentieth of the (even-width RGB_565) picture.
 */
@Implements(FaceDetector::class)
class SkinToneFaceDetector {
    /**
     * Makes no native detector; the size and maxFaces arguments are not used.
     */
    @Implementation
    fun __constructor__(width: Int, height: Int, maxFaces: Int) {
    }

    @Implementation
    fun findFaces(bitmap: Bitmap, faces: Array<FaceDetector.Face?>): Int {
        var skin = 0
        // Samples every second pixel both ways, a quarter of the picture.
        for (y in 0 until bitmap.height step 2) for (x in 0 until bitmap.width step 2) {
            val c = bitmap.getPixel(x, y)
            val r = Color.red(c); val g = Color.green(c); val b = Color.blue(c)
            // Skin means strong red with r > g > b. The face oval (224, 172, 105) passes. The
            // backgrounds (48, 96, 160) and (64, 144, 224), the grass (48, 160, 64) and black
            // fail.
            if (r > 150 && g in 90..200 && b in 50..160 && r > g && g > b) skin++
        }
        // Number of sampled pixels, rounded up for odd sizes: 300x400 gives 150 * 200 = 30000, so
        // a face needs 1500 skin samples.
        val all = ((bitmap.width + 1) / 2) * ((bitmap.height + 1) / 2)
        // Reports at most one face and leaves the faces array unfilled.
        return if (skin * 20 >= all) 1 else 0
    }
}

/** Helpers the profile, onboarding, guide and prompt job tests share. */
object ProfileJobs {

    /** A picture file: with a face (skin-coloured oval with eyes) or a landscape with none. */
    fun picture(name: String, face: Boolean, width: Int = 300, height: Int = 400): File {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(if (face) Color.rgb(0x30, 0x60, 0xA0) else Color.rgb(0x40, 0x90, 0xE0))
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        if (face) {
            paint.color = Color.rgb(0xE0, 0xAC, 0x69)
            // The oval covers about pi/4 * 0.6 * 0.7, roughly a third of the picture, well above
            // the twentieth needed.
            canvas.drawOval(width * 0.2f, height * 0.15f, width * 0.8f, height * 0.85f, paint)
            paint.color = Color.BLACK
            canvas.drawCircle(width * 0.4f, height * 0.4f, width * 0.04f, paint)
            canvas.drawCircle(width * 0.6f, height * 0.4f, width * 0.04f, paint)
        } else {
            paint.color = Color.rgb(0x30, 0xA0, 0x40)
            canvas.drawRect(0f, height * 0.6f, width.toFloat(), height.toFloat(), paint)
        }
        // The same name overwrites the earlier file.
        val file = File(AppHost.app.filesDir, "$name.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }

    /** Takes the started-for-result intents of [activity] until one [matches]. */
    fun startedForResult(activity: Activity, matches: (Intent) -> Boolean): ShadowActivity.IntentForResult {
        val shadow = shadowOf(activity)
        while (true) {
            // Non-matching requests are taken off the queue and dropped. An empty queue fails the
            // test.
            val next = shadow.nextStartedActivityForResult ?: error("no matching activity was started for a result")
            if (matches(next.intent)) return next
        }
    }

    /** Answers the image chooser the app opened with the picked [uri] (or the camera's empty answer). */
    fun answerChooser(activity: Activity, data: Intent?) {
        val chooser = startedForResult(activity) { it.action == Intent.ACTION_CHOOSER }
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, data)
        frames()
    }

    /** Backs out of a chooser the photo page opened by itself (it asks at once while no photo is checked yet). */
    fun backOutOfChooser(activity: Activity) {
        while (true) {
            // Drains every pending request, cancelling choosers and dropping the rest. The frames
            // after each let the page start another request before the queue is checked again.
            val next = shadowOf(activity).nextStartedActivityForResult ?: return
            if (next.intent.action == Intent.ACTION_CHOOSER) shadowOf(activity).receiveResult(next.intent, Activity.RESULT_CANCELED, null)
            frames()
        }
    }

    fun pick(activity: Activity, file: File) = answerChooser(activity, Intent().setData(Uri.fromFile(file)))

    /** The view of the wizard page of class [T] the pager holds (the shown page and its neighbours). */
    inline fun <reified T : BaseScreen> page(fragment: Fragment, noinline which: (View) -> Boolean = { true }): View {
        val pager = fragment.requireView().findViewById<ViewPager>(ViewIds.wizard)
        // Only pages the pager holds as children are searched; `first` throws when none is of
        // class T.
        return (0 until pager.childCount).map { pager.getChildAt(it) }
            .first { it.tag is T && which(it) }
    }

    fun wizardPage(fragment: Fragment): Int = fragment.requireView().findViewById<ViewPager>(ViewIds.wizard).currentItem

    /** What the server keeps about a user, as its login answer gives it. */
    fun serverProfile(server: DatingServer, token: String): JsonObject = AppHost.loginAs(server, token).getAsJsonObject("match_configuration")

    fun serverGet(server: DatingServer, path: String, token: String? = null): Pair<Int, String> {
        val request = Request.Builder().url(server.baseUrl + path)
        // [token] is a user id: a fresh login gives the access token to send.
        if (token != null) request.header("X-Access-Token", AppHost.loginAs(server, token)["access_token"].asString)
        val response = OkHttpClient().newCall(request.build()).execute()
        return response.code to response.body!!.string()
    }

    /** A registered user with a location on the launcher's main screen (the offer stack). */
    fun readyMain(server: DatingServer, uid: String = "anna", name: String = "Anna"): MainActivity {
        // The user gets a server photo with a face, so the photo page starts with a stored photo
        // that passes the check.
        server.registerUser(uid, name, 1, 30, 60.17, 24.94, photos = listOf(server.addPhoto(
            picture("server-face", true).readBytes())))
        server.registerUser("ben", "Ben", 0, 32, 60.18, 24.95)
        val activity = AppHost.launch(uid).get()
        AppHost.closeBuyWall(activity)
        AppHost.awaitWork()
        frames()
        return activity
    }

    /** Waits until the fragment tagged [tag] is resumed and gives it. */
    fun resumed(activity: MainActivity, tag: String, seconds: Int = 20): Fragment {
        AppHost.waitUntil(seconds) { activity.supportFragmentManager.findFragmentByTag(tag)?.isResumed == true }
        return activity.supportFragmentManager.findFragmentByTag(tag)!!
    }

    /**
     * FileProvider keeps each authority's roots in a static map, and Robolectric gives every test a new
     * cache folder: the roots the first test saw would refuse the camera file of the next.
     */
    fun forgetFileProviderRoots() =
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()

    /** Lets [n] frames pass: AppHost pauses the Choreographer (the guides' animations never end). */
    fun frames(n: Int = 5) = repeat(n) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) }

    /**
     * Depth first, each view before its children.
     */
    fun allViews(root: View): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { allViews(root.getChildAt(it)) } else emptyList()
}
