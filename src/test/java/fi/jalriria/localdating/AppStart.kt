package fi.jalriria.localdating

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.startup.InitializationProvider
import com.google.firebase.auth.FirebaseAuth
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import resources.BuildConfig
import server.DatingServer
import java.io.File
import java.time.Duration

/**
 * The start command (`mvn -Pstart test`, see README): does the host's part and no more. It starts
 * the stub server, points the base-URL setting at it, lets Robolectric start MainApplication from
 * the manifest (and the content providers a device starts), launches MainActivity by the launcher intent, runs the main looper for a while and
 * saves a screenshot of the window. `-Dstart.user=ID` signs that user in through the sign-in
 * stand-in first; `-Dstart.registered=true` also registers the user on the server, near Helsinki.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {

    @Test
    fun start() {
        val server = DatingServer()
        // The server is set up before the activity starts, so its first request goes there.
        BuildConfig.BASE_URL = server.start()
        val app = RuntimeEnvironment.getApplication()
        // A device creates the manifest's content providers at start; Robolectric leaves it to us.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "fi.jalriria.localdating.androidx-startup")
        // An empty property counts as unset.
        System.getProperty("start.user")?.takeIf { it.isNotEmpty() }?.let { user ->
            if (System.getProperty("start.registered") == "true") {
                server.registerUser(user, user, 0, 30, 60.17, 24.94)
            }
            FirebaseAuth.getInstance().signInLocally(user)
        }
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // 50 rounds of 100 ms give 5 s of looper time, and as much real time, for the start-up
        // loads.
        repeat(50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
        }
        // MainActivity may hand off to another activity, whose window is then the one shown.
        // Reading the intent takes it off the queue.
        val started = shadowOf(app).nextStartedActivity
        val window = if (started != null) Robolectric.buildActivity(Class.forName(started.component!!.className) as Class<android.app.Activity>, started).setup().get().window
            else activity.window
        // 10 more rounds, 1 s, for the handed-off activity to settle.
        repeat(10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(100) }
        val view = window.decorView
        // createBitmap rejects a zero size.
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/start.png").absoluteFile
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: $file")
        server.stop()
    }
}
