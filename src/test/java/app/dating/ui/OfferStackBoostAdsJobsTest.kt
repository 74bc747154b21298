package app.dating.ui

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.work.WorkManager
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import androidx.fragment.app.DialogFragment
import app.billing.Callback
import app.billing.PurchaseResult
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.yuyakaido.android.cardstackview.CardStackView
import fi.jalriria.localdating.AppHost
import fi.jalriria.localdating.MainActivity
import fi.jalriria.localdating.OfferCause
import fi.jalriria.localdating.SubscribeActivity
import fi.jalriria.localdating.SwipeChoice
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import resources.StringIds
import resources.ViewIds
import server.DatingServer
import java.time.Duration

// ---- the user's side of the offer stack, shared by the job tests below ----

private val app get() = AppHost.app

/** Anna (a woman of 30 in Helsinki) and the men she is offered, nearest first. */
private fun serverWithOffers(vararg men: String): DatingServer {
    val server = AppHost.start()
    server.registerUser("anna", "Anna", 1, 30, 60.17, 24.94)
    men.forEachIndexed { i, name ->
        server.registerUser(name.lowercase(), name, 0, 32, 60.171 + i * 0.01, 24.94)
    }
    return server
}

private fun stackOf(activity: MainActivity) =
    activity.supportFragmentManager.findFragmentByTag("main_fragment") as OfferStackFragment?

private fun topName(activity: MainActivity) = stackOf(activity)?.currentOffer?.name

/**
 * Launches the app as its user does, reaches the offer stack, closes the startup buy wall with its X
 * (a user without premium sees it) and, unless [skipGuides] is off, ticks the guide's skip box.
 */
private fun openOfferStack(skipGuides: Boolean = true): MainActivity {
    AppHost.signIn("anna")
    AppHost.locate(60.17, 24.94)
    val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
    waitFor(30) { stackOf(activity) != null }
    awaitJobs()
    waitFor { activity.supportFragmentManager.findFragmentByTag("buy-wall-fragment") != null }
    activity.findViewById<View>(R.id.close_button).performClick()
    waitFor { activity.supportFragmentManager.findFragmentByTag("buy-wall-fragment") == null }
    if (skipGuides) {
        activity.findViewById<CheckBox>(ViewIds.skipGuide).performClick()
        waitFor { stackOf(activity)?.currentOffer?.let { it.offerCause != OfferCause.GUIDE.ordinal } == true }
    }
    return activity
}

/** Drags the top card by ([dx], [dy]) pixels with the finger, and lets go. */
private fun drag(activity: MainActivity, dx: Float, dy: Float) {
    val view = activity.findViewById<CardStackView>(ViewIds.cardStack)
    val x = view.width / 2f
    val y = view.height / 2f
    val t = SystemClock.uptimeMillis()
    fun send(action: Int, at: Long, ex: Float, ey: Float) {
        val event = MotionEvent.obtain(t, t + at, action, ex, ey, 0)
        view.dispatchTouchEvent(event)
        event.recycle()
    }
    send(MotionEvent.ACTION_DOWN, 0, x, y)
    send(MotionEvent.ACTION_MOVE, 30, x + dx / 3, y + dy / 3)
    send(MotionEvent.ACTION_MOVE, 60, x + dx * 2 / 3, y + dy * 2 / 3)
    send(MotionEvent.ACTION_UP, 90, x + dx, y + dy)
    frames()
}

private fun tap(activity: MainActivity, id: Int) {
    activity.findViewById<View>(id).performClick()
    frames()
}

private fun offerNamed(name: String) = AppHost.offMain { app.datingDao.getAllOffers() }.first { it.name == name }

private fun latestNewMatchName(): String? = AppHost.offMain { app.datingDao.getLatestMatch() as Match? }?.name

/**
 * The device's frames: the guide overlays animate without end, so the Choreographer is paused and
 * the main looper's clock moves on a frame at a time (Robolectric would otherwise draw the next
 * frame at once, forever).
 */
private fun frames(n: Int = 1) = repeat(n) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) }

private fun pauseChoreographer() {
    ShadowChoreographer.setPaused(true)
    ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
}

/** Runs frames until [done] holds, while background threads go on; fails after [seconds]. */
private fun waitFor(seconds: Int = 20, done: () -> Boolean) {
    val end = System.nanoTime() + seconds * 1_000_000_000L
    while (true) {
        frames()
        if (done()) return
        check(System.nanoTime() < end) { "condition not met in $seconds s" }
        Thread.sleep(20)
    }
}

/** Waits until no work tagged [tag] is enqueued or running. */
private fun awaitJobs(tag: String = "loading_work_tag") = waitFor(30) {
    WorkManager.getInstance(app).getWorkInfosByTag(tag).get().none { !it.state.isFinished }
}

/** Lets [seconds] of the user's time pass on the main thread (tickers, delayed starts). */
private fun letTimePass(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OfferStackBoostJobsTest {
    private var server: DatingServer? = null

    @Before
    fun frameByFrame() = pauseChoreographer()

    @After
    fun stopServer() {
        server?.stop()
    }

    /** Job 8: a boost starts with an item (dialog, bar) and is bought without one; the dialog can be turned off. */
    @Test
    fun boostWithAnItemAndWithout() {
        val server = serverWithOffers("Ben").also { server = it }
        server.giveItems("anna", 2, 1)
        val activity = openOfferStack()
        waitFor { AppHost.offMain { app.hasItem(2) } }
        val bar = activity.findViewById<ProgressBar>(ViewIds.boostProgress)
        assertFalse(bar.isVisible)

        tap(activity, R.id.boost_action_view)
        awaitJobs("startBoost")
        val dialog = AppHost.run { waitUntil { dialogFragment(activity) != null }; dialogFragment(activity)!! }
        assertEquals(activity.getString(StringIds.youAreNowBeingBoosted), dialog.requireArguments().getString("title"))
        waitFor { bar.isVisible }
        assertEquals("3.0x", activity.findViewById<TextView>(ViewIds.boostMultiplier).text.toString())
        AppHost.screenshot(activity, "offer-stack-boost")
        assertTrue(app.userDetails.hasBoost())
        assertFalse(AppHost.offMain { app.hasItem(2) })
        // "Don't show again"
        (dialog.dialog as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        waitFor { dialogFragment(activity) == null }

        // No boost left: the purchase offer for a boost.
        tap(activity, R.id.boost_action_view)
        assertEquals(app.boostSku, nextPurchaseOffer().getStringExtra("fallback_sku_id"))

        // Bought (recorded by the test): redeemed by the app; the next boost starts without the dialog.
        ra.g_2.recordPurchase("boost_1", "token-boost")
        awaitJobs("redeem-purchase-token")
        waitFor { AppHost.offMain { app.hasItem(2) } }
        tap(activity, R.id.boost_action_view)
        awaitJobs("startBoost")
        frames()
        assertNull(dialogFragment(activity))
        assertFalse(AppHost.offMain { app.hasItem(2) })
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OfferStackMoreOffersJobsTest {
    private var server: DatingServer? = null

    @Before
    fun frameByFrame() = pauseChoreographer()

    @After
    fun stopServer() {
        server?.stop()
    }

    /**
     * Jobs 9 and 24: a user without premium sees a banner and an interstitial every 10 swipes,
     * followed by the ad-free trial prompt; out of offers, the countdown and viewer count show; a
     * rewarded ad brings more offers, the subscribe button the purchase offer.
     */
    @Test
    fun adsAndMoreOffers() {
        val men = (1..21).map { "Man%02d".format(it) }
        val server = serverWithOffers(*men.toTypedArray()).also { server = it }
        val activity = openOfferStack()
        letTimePass(6) // the app starts its ads a few seconds after start
        waitFor { app.adsInitialized }
        frames()
        val banner = activity.findViewById<FrameLayout>(ViewIds.bannerWrapper)
        assertTrue(banner.childCount == 1 && banner.getChildAt(0) is g5.g_2)

        // The server's quota gives 20 offers; each 10th card swiped shows an interstitial and then the prompt.
        var prompts = 0
        val swiped = mutableListOf<String>()
        repeat(20) {
            waitFor { topName(activity)?.let { it !in swiped } == true }
            val name = topName(activity)!!
            swiped += name
            tap(activity, ViewIds.nopeButton)
            // the stack has taken the answer in before the next tap
            waitFor { stackOf(activity)!!.offerAdapter!!.offers!!.first { it.name == name }.response != 0 }
            frames()
            dialogFragment(activity)?.let {
                prompts++
                assertEquals(activity.getString(StringIds.try_ad_free_trial), it.requireArguments().getString("title"))
                if (prompts == 1) AppHost.screenshot(activity, "offer-stack-ad-prompt")
                (it.dialog as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
                waitFor { dialogFragment(activity) == null }
            }
        }
        assertEquals(2, prompts)
        assertEquals(men.take(20).toSet(), swiped.toSet())
        awaitJobs()
        waitFor { activity.findViewById<View>(ViewIds.outOfOffersIndicator).isVisible }
        assertNull(stackOf(activity)!!.currentOffer)
        assertEquals(20, men.count { server.answerOf("anna", it.lowercase()) == "nope" })
        frames()
        val countdown = activity.findViewById<TextView>(ViewIds.newOffersCountdown).text.toString()
        assertTrue(countdown, Regex("New offers will come in\n3h 59min \\d+s").matches(countdown))
        assertEquals(activity.getString(StringIds.profileViewersCount, 0),
            activity.findViewById<TextView>(ViewIds.profileViewers).text.toString())
        AppHost.screenshot(activity, "offer-stack-out-of-offers")

        // A rewarded ad: the server gives more, the 21st man comes.
        tap(activity, ViewIds.moreOffersAdButton)
        waitFor { topName(activity) == "Man21" }
        assertFalse(activity.findViewById<View>(ViewIds.outOfOffersIndicator).isVisible)

        // More offers by subscribing: unpaid, the subscription's page of the purchase offer opens.
        tap(activity, ViewIds.nopeButton)
        waitFor { activity.findViewById<View>(ViewIds.outOfOffersIndicator).isVisible }
        tap(activity, ViewIds.moreOffersButton)
        waitFor { activity.supportFragmentManager.findFragmentByTag("onboard-tag") != null }
    }
}

private fun firstEditText(view: View): EditText? = view as? EditText
    ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { firstEditText(group.getChildAt(it)) } }

private fun matchScreen(activity: MainActivity) =
    activity.supportFragmentManager.fragments.lastOrNull { it is MatchDetailFragment && it.isVisible }

/** Waits for the new-match screen and leaves it by its keep-swiping button. */
private fun keepSwiping(activity: MainActivity, screenshot: String? = null) {
    waitFor { matchScreen(activity) != null }
    frames(3)
    screenshot?.let { AppHost.screenshot(activity, it) }
    matchScreen(activity)!!.requireView().findViewById<View>(ViewIds.keepSwipingButton).performClick()
    waitFor { matchScreen(activity) == null && stackOf(activity)?.isVisible == true }
}

private fun dialogFragment(activity: MainActivity) =
    activity.supportFragmentManager.findFragmentByTag("dialog-fragment") as DialogFragment?

private fun topCard(activity: MainActivity): View {
    val stack = activity.findViewById<CardStackView>(ViewIds.cardStack)
    return stack.layoutManager!!.findViewByPosition(stackOf(activity)!!.stackLayoutManager.topPosition)!!
}

/** The purchase results the app publishes from here on. */
private fun purchaseResults(): MutableList<PurchaseResult> {
    val results = java.util.Collections.synchronizedList(mutableListOf<PurchaseResult>())
    app.purchaseResultEvents.addListener(Callback { results += it })
    return results
}

/** The purchase offer the app opened for a user without premium: SubscribeActivity with premium first. */
private fun nextPurchaseOffer(): Intent {
    waitFor { shadowOf(app).peekNextStartedActivity()?.component?.className == SubscribeActivity::class.java.name }
    val intent = shadowOf(app).nextStartedActivity
    assertEquals(app.premiumSku, intent.getStringExtra("sku_id"))
    return intent
}
