package fi.jalriria.localdating

import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import app.dating.ui.LikersFragment
import app.dating.ui.MatchesFragment
import app.dating.ui.OfferStackFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import android.os.Looper
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import android.widget.TextView

/** The show_likers, show_offers and match intents (notifications) on MainActivity. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DeepLinkJobsTest {

    private val app get() = AppHost.app

    /**
     * Each poll runs 100 ms of main-looper time, so posted and delayed UI steps move on while
     * waitFor waits.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    private fun waitFor(seconds: Int = 20, done: () -> Boolean) = AppHost.waitUntil(seconds) { idle(); done() }

    /**
     * `all` is true on an empty list, so this also passes when no loading work was ever queued.
     */
    private fun awaitWork() = waitFor(30) { AppHost.workStates("loading_work_tag").all { it.isFinished } }

    /**
     * A fragment only counts once it is added and has its view; one still pending or just removed
     * gives null.
     */
    private fun MainActivity.shown(tag: String): Fragment? =
        supportFragmentManager.findFragmentByTag(tag)?.takeIf { it.isAdded && it.view != null }

    @Test
    fun deepLinksOpenConversationOffersAndLikers() {
        val server = AppHost.start()
        server.registerUser("anna", "Anna", 1, 30, 60.17, 24.94)
        server.registerUser("ben", "Ben", 0, 32, 60.18, 24.95)
        server.registerUser("carl", "Carl", 0, 35, 60.19, 24.96)
        server.like("ben", "anna")
        // Ben liked Anna first, so Anna's like is the mutual one and the only one here that
        // returns a match id.
        val matchId = server.like("anna", "ben")!!
        // Carl's like stays one-sided, so he is the one liker the likers list shows at the end.
        server.like("carl", "anna")
        AppHost.signIn("anna")
        AppHost.locate(60.17, 24.94)
        // A match notification opens the app cold: the action waits until the app is ready.
        val controller = Robolectric.buildActivity(MainActivity::class.java, MainActivity.createMatchIntent(app, matchId)).setup()
        val activity = controller.get()
        waitFor(30) { activity.supportFragmentManager.findFragmentByTag("CONVERSATION_$matchId") != null }
        awaitWork()
        // The action extra is taken off the intent once handled, so the same intent does not run
        // it twice.
        assertFalse(activity.intent.hasExtra("action"))
        // The startup buy wall for a non-subscriber comes over it; closing it shows the conversation. The
        // matches load after the conversation opened, so Ben's new-match screen may come over either.
        assertTrue(AppHost.awaitBuyWall(activity))
        activity.shown("buy-wall-fragment")!!.requireView().findViewById<View>(R.id.close_button).performClick()
        waitFor { AppHost.leaveNewMatch(activity); activity.shown("CONVERSATION_$matchId") != null }
        AppHost.screenshot(activity, "deeplink-conversation")
        assertTrue(activity.shown("CONVERSATION_$matchId") is ChatFragment)

        // show_offers on the running activity: back to the offer stack.
        controller.newIntent(MainActivity.createOffersIntent(app))
        waitFor { activity.shown("CONVERSATION_$matchId") == null && activity.shown("matches_fragment") == null }
        assertTrue(activity.shown("main_fragment") is OfferStackFragment)

        // A match action without a match id opens nothing and is used up.
        controller.newIntent(MainActivity.createActionIntent(app, "match"))
        idle()
        assertFalse(activity.intent.hasExtra("action"))
        assertNull(activity.shown("matches_fragment"))

        // A match the app does not hold (unmatched meanwhile): its conversation closes again.
        controller.newIntent(MainActivity.createMatchIntent(app, "gone"))
        idle()
        assertFalse(activity.intent.hasExtra("action"))
        waitFor { activity.supportFragmentManager.findFragmentByTag("CONVERSATION_gone") == null }
        controller.newIntent(MainActivity.createOffersIntent(app))
        // Back on the offer stack first, so the matches screen checked below can only have been
        // opened by show_likers.
        waitFor { activity.shown("matches_fragment") == null }

        // show_likers without premium: the matches screen, billing cancels, the "see who likes you" offer.
        controller.newIntent(MainActivity.createLikersIntent(app))
        waitFor { activity.supportFragmentManager.findFragmentByTag("dialog-fragment") != null }
        assertTrue(activity.shown("matches_fragment") is MatchesFragment)
        assertNull(activity.shown("likers_fragment"))
        val dialog = (activity.supportFragmentManager.findFragmentByTag("dialog-fragment") as DialogFragment).dialog as AlertDialog
        AppHost.screenshot(activity, "deeplink-likers-offer")
        // Declining leaves the matches screen.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        waitFor { activity.shown("matches_fragment") == null }

        // With premium owned, show_likers lists the likers.
        ra.g_2.recordSubscription("premium_1", "sub-token-1")
        awaitWork()
        // The likers intent must come after the app sees the subscription, or it takes the
        // no-premium path again.
        waitFor { app.shouldSkipSubscriptionCheck() }
        controller.newIntent(MainActivity.createLikersIntent(app))
        // Waits for list rows, not just the fragment: the likers load after the screen opens.
        waitFor { (activity.shown("likers_fragment")?.view?.findViewById<RecyclerView>(R.id.recycler_view)?.childCount ?: 0) > 0 }
        assertTrue(activity.shown("likers_fragment") is LikersFragment)
        val list = activity.shown("likers_fragment")!!.requireView().findViewById<RecyclerView>(R.id.recycler_view)
        // Only Carl is listed: Ben's like became a match.
        assertEquals("Carl", list.getChildAt(0).findViewById<TextView>(R.id.name).text.toString())
        AppHost.screenshot(activity, "deeplink-likers")
        server.stop()
    }
}
