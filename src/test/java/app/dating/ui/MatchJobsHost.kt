package app.dating.ui

import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import fi.jalriria.localdating.AppHost
import fi.jalriria.localdating.MainActivity
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import resources.ViewIds
import server.DatingServer
import java.time.Duration

/**
 * What the job tests of the matches, likers, new-match, chat and profile screens share: starting the
 * app as StartTest does, closing the buy wall as a user would, the app's own 60 s load, taps on list
 * cells, and reading the server as the other user through its HTTP API.
 */
internal object MatchJobsHost {

    /**
     * On the new-match screen, once it shows the match, the user taps keep swiping. The app may show
     * a new match twice (a second matches update can come before the match is stored as seen): the
     * user leaves each screen the same way.
     */
    fun keepSwiping(activity: MainActivity, matchId: String) {
        // Waits for the screen first, since the loop below ends as soon as no fragment has this
        // tag.
        AppHost.waitUntil { fragment(activity, "match_fragment_$matchId")?.isResumed == true }
        val left = mutableSetOf<Fragment>()
        AppHost.waitUntil {
            // Done once no fragment has this tag any more.
            val screen = fragment(activity, "match_fragment_$matchId") ?: return@waitUntil true
            // Taps only once the reason text shows, that is once the match is shown; each instance
            // is tapped at most once, so a second screen for the same match is left too.
            if (screen.isResumed && screen !in left && screen.view?.findViewById<TextView>(ViewIds.reasonLabel)?.text?.isNotEmpty() == true) {
                left += screen
                screen.requireView().findViewById<View>(ViewIds.keepSwipingButton).performClick()
            }
            // Keeps waiting; only the fragment's removal ends the loop.
            false
        }
    }

    /** The user ticks the guide overlay's skip box, so no tutorial stands in the way. */
    fun skipGuides(activity: MainActivity) {
        activity.findViewById<android.widget.CheckBox>(ViewIds.skipGuide).performClick()
        // Waits until the app records the guide as seen before going on.
        AppHost.waitUntil { AppHost.app.hasSeenGuide(MainActivity.Guide.KEEP_SWIPING_GUIDE) }
    }

    /** Lets the device's clock reach the activity's next 60 s data load and waits for it to finish. */
    fun pollLoad() {
        // 61 s, one more than the 60 s load period, so the next load is surely due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        // Then waits for the work that the load started.
        AppHost.awaitWork()
    }

    /** Saves what the window shows (AppHost.screenshot) and names the fragments on it. */
    fun look(activity: MainActivity, name: String) {
        AppHost.screenshot(activity, name)
        println("$name: " + activity.supportFragmentManager.fragments.joinToString { "${it.tag}(${it.javaClass.simpleName}, visible=${it.isVisible})" } +
            " back stack: " + (0 until activity.supportFragmentManager.backStackEntryCount).map { activity.supportFragmentManager.getBackStackEntryAt(it).name })
    }

    /** AppHost.waitUntil, which on failure also shows what the screen had ([look]). */
    fun waitOn(activity: MainActivity, name: String, seconds: Int = 20, done: () -> Boolean) = try {
        AppHost.waitUntil(seconds, done)
    } catch (e: IllegalStateException) {
        look(activity, "$name-failed")
        val texts = java.util.ArrayList<View>()
        // Collects the shown TextViews depth-first over the whole window.
        fun walk(v: View) { if (v is TextView && v.isShown) texts += v; if (v is android.view.ViewGroup) (0 until v.childCount).forEach { walk(v.getChildAt(it)) } }
        walk(activity.window.decorView)
        println("$name texts: " + texts.joinToString { (it as TextView).text })
        throw e
    }

    fun fragment(activity: MainActivity, tag: String): Fragment? = activity.supportFragmentManager.findFragmentByTag(tag)

    /** Taps the toolbar's matches action, as the user opens the matches screen. */
    fun openMatches(activity: MainActivity): MatchesFragment {
        val toolbar = activity.findViewById<Toolbar>(ViewIds.toolbar)
        // The matches item is an action view, so the click goes to that view, not to the menu
        // item.
        toolbar.menu.findItem(ViewIds.matches).actionView!!.performClick()
        AppHost.waitUntil { (fragment(activity, "matches_fragment") as MatchesFragment?)?.isResumed == true }
        return fragment(activity, "matches_fragment") as MatchesFragment
    }

    /** The cell at [position] once the list has laid it out. */
    fun cell(list: RecyclerView, position: Int): View {
        // A holder exists only once the list has bound that position.
        AppHost.waitUntil { list.findViewHolderForAdapterPosition(position) != null }
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    fun text(view: View, id: Int): String = view.findViewById<TextView>(id).text.toString().trim()

    fun shown(view: View, id: Int): Boolean = view.findViewById<View>(id).visibility == View.VISIBLE

    /** GETs [path] through the server's API as [token] (AppHost.loginAs). */
    fun readAs(server: DatingServer, token: String, path: String): JsonArray = AppHost.offMain {
        val client = OkHttpClient()
        // Logs in again on each call, so every request carries a fresh access token.
        val accessToken = AppHost.loginAs(server, token)["access_token"].asString
        // use closes the response once the body is read.
        client.newCall(Request.Builder().url("${server.baseUrl}/$path").header("X-Access-Token", accessToken).build())
            .execute().use { JsonParser.parseString(it.body!!.string()).asJsonArray }
    }

    /** POSTs a form to [path] as [token] through the server's API; answers the HTTP code. */
    fun postAs(server: DatingServer, token: String, path: String, fields: Map<String, String>): Int = AppHost.offMain {
        val client = OkHttpClient()
        val accessToken = AppHost.loginAs(server, token)["access_token"].asString
        val form = FormBody.Builder().apply { fields.forEach { (k, v) -> add(k, v) } }.build()
        client.newCall(Request.Builder().url("${server.baseUrl}/$path").header("X-Access-Token", accessToken).post(form).build())
            .execute().use { it.code }
    }

    /** The rows a DAO LiveData query gives once one emission passes [ready]. */
    fun <T> rows(data: androidx.lifecycle.LiveData<T>, ready: (T) -> Boolean = { true }): T {
        // Set by the observer; observeForever needs no lifecycle, so the observer is removed in
        // finally, even on timeout.
        var value: T? = null
        val observer = androidx.lifecycle.Observer<T> { value = it }
        data.observeForever(observer)
        try {
            AppHost.waitUntil { value?.let(ready) == true }
        } finally {
            data.removeObserver(observer)
        }
        // Not null here: waitUntil returns only after a non-null value passes ready.
        return value!!
    }

    /**
     * A missing field or a JSON null gives null instead of throwing.
     */
    fun JsonElement.str(name: String): String? = asJsonObject[name]?.takeIf { !it.isJsonNull }?.asString
}
