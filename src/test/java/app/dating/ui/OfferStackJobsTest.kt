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
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.work.WorkManager
import app.billing.Callback
import app.billing.PurchaseResult
import com.google.android.gms.ads.AdView
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.yuyakaido.android.cardstackview.CardStackView
import fi.jalriria.localdating.AppHost
import fi.jalriria.localdating.MainActivity
import fi.jalriria.localdating.OfferCause
import fi.jalriria.localdating.SubscribeActivity
import fi.jalriria.localdating.SwipeChoice
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import resources.StringIds
import resources.ViewIds
import server.DatingServer

/** The offer stack with its guide cards, boost, ads and more offers, as their user works them. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OfferStackJobsTest {
    private lateinit var server: DatingServer

    @After
    fun stopServer() = server.stop()

    /** Like and nope, by drag and by button, reach the server; a like meeting a like is a match. */
    @Test
    fun likeAndNopeBySwipeAndByButton() {
        // Each man is 0.01 degrees of latitude further north than the one before, about 1.1 km, so
        // the list order is also the distance order.
        server = serverWithOffers("Ben", "Carl", "Dan", "Emil")
        // A like stored before launch puts this man first in the stack, ahead of nearer men.
        server.like("carl", "anna")
        val activity = openOfferStack()
        AppHost.screenshot(activity, "offer-stack-top-card")
        assertEquals("Carl", topName(activity)) // he liked Anna already, so he comes first

        // A mistake: a drag too short to count, and one downwards, leave the card unanswered.
        drag(activity, 40f, 0f)
        drag(activity, 0f, 400f)
        assertEquals("Carl", topName(activity))
        assertEquals(SwipeChoice.NONE.ordinal, offerNamed("Carl").response)

        // A right drag on a man who already liked her creates the match that the next assertion
        // reads.
        answerTop(activity, "Ben", match = true) { drag(activity, 300f, 10f) }
        assertEquals("Carl", latestMatchName())
        answerTop(activity, "Dan") { tap(activity, ViewIds.nopeButton) }
        answerTop(activity, "Emil") { drag(activity, -300f, 0f) }
        answerTop(activity, null) { tap(activity, ViewIds.likeButton) }
        // The last answer is sent in the background, so the server is polled before all four
        // answers are compared.
        waitFor { server.answerOf("anna", "emil") != null }
        assertEquals(listOf("like", "nope", "nope", "like"),
            listOf("carl", "ben", "dan", "emil").map { server.answerOf("anna", it) })
        assertEquals("Carl", latestMatchName()) // only Carl's like met a like
        // All four offers are answered, so the out-of-offers indicator must be visible.
        assertTrue(activity.findViewById<View>(ViewIds.outOfOffersIndicator).isShown)
    }

    /**
     * Super like (item 1) and message / force match (item 3) with an item; a 402 (item spent
     * elsewhere) keeps the card and opens billing, unpaid; without an item the purchase offer opens;
     * a purchase the test records is redeemed by the app and the super like goes through.
     */
    @Test
    fun superLikeAndMessageWithAnItemAndWithout() {
        server = serverWithOffers("Ben", "Carl", "Dan")
        // One item of kind 1 and one of kind 3, so each button takes its item path once before the
        // items run out.
        server.giveItems("anna", 1, 1)
        server.giveItems("anna", 3, 1)
        val results = purchaseResults()
        val activity = openOfferStack()
        // Items reach the app only through a load, so the first tap must wait for them.
        waitFor { AppHost.offMain { app.hasItem(1) && app.hasItem(3) } }

        answerTop(activity, "Carl") { tap(activity, ViewIds.superLikeButton) }
        waitFor { server.answerOf("anna", "ben") == "like" && !AppHost.offMain { app.hasItem(1) } }
        assertEquals(SwipeChoice.SUPER_LIKE.ordinal, offerNamed("Ben").response)

        // The message item was spent on another device: 402, Carl stays unanswered, the 402's item
        // counts are stored and billing opens the subscription, then the message product; both unpaid.
        server.giveItems("anna", 3, -1)
        // Only the results produced by the next tap may count.
        results.clear()
        tap(activity, ViewIds.messageButton)
        // Two results are expected: the subscription, then the message product.
        waitFor { results.size >= 2 }
        assertEquals(listOf(PurchaseResult(-1, false), PurchaseResult(-1, false)), results)
        assertNull(server.answerOf("anna", "carl"))
        assertEquals(SwipeChoice.NONE.ordinal, offerNamed("Carl").response)
        assertEquals("Carl", topName(activity))
        assertFalse(AppHost.offMain { app.hasItem(3) })

        // An item on the server again reaches the app with its next 60 s load: the same tap forces the match.
        server.giveItems("anna", 3, 1)
        // 61 s moves the main clock just past the 60 s reload, so the item given on the server
        // reaches the app.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        waitFor { AppHost.offMain { app.hasItem(3) } }
        answerTop(activity, "Dan", match = true) { tap(activity, ViewIds.messageButton) }
        assertEquals("Carl", latestMatchName())
        waitFor { !AppHost.offMain { app.hasItem(3) } }

        // No items left: each button opens the purchase offer for its product; Dan stays unanswered.
        tap(activity, ViewIds.superLikeButton)
        // The purchase offer opens with premium first, and this product is the fallback.
        assertEquals(app.superLikesSku, nextPurchaseOffer().getStringExtra("fallback_sku_id"))
        waitFor { topName(activity) == "Dan" }
        tap(activity, ViewIds.messageButton)
        assertEquals(app.messageSku, nextPurchaseOffer().getStringExtra("fallback_sku_id"))
        assertEquals(SwipeChoice.NONE.ordinal, offerNamed("Dan").response)
        assertNull(server.answerOf("anna", "dan"))

        // Bought (recorded by the test on the billing stand-in): redeemed by the app, then used.
        ra.g_2.recordPurchase("super_like_1", "token-super-like")
        waitFor { AppHost.offMain { app.hasItem(1) } }
        answerTop(activity, null) { tap(activity, ViewIds.superLikeButton) }
        waitFor { server.answerOf("anna", "dan") == "like" }
    }

    /** Rewind (free, then behind the subscription), report an offer (cancelled, then sent), card tap → profile. */
    @Test
    fun rewindReportAndProfile() {
        server = serverWithOffers("Ben", "Carl", "Dan")
        val activity = openOfferStack()
        answerTop(activity, "Carl") { tap(activity, ViewIds.nopeButton) }
        // The rewound card keeps its stored answer: an offers list still on its way would move the stack past it again.
        settle(activity)
        tap(activity, ViewIds.rewindButton)
        waitFor { topName(activity) == "Ben" }

        // Behind the subscription: unpaid, the purchase offer opens instead and the card stays.
        FirebaseRemoteConfig.getInstance().overrideValue("rewind_requires_subscription", true)
        answerTop(activity, "Carl") { tap(activity, ViewIds.nopeButton) }
        activity.findViewById<View>(ViewIds.rewindButton).performClick()
        assertEquals("Carl", topName(activity)) // checked before the purchase offer replaces the stack
        waitFor { activity.supportFragmentManager.findFragmentByTag("onboard-tag") != null }
        // Back from the purchase offer, the stack builds a new view; its top card may be missing
        // until the offers are bound again.
        activity.onBackPressed()
        // back on the stack: Carl's card shows once the stack's new view has its offers
        waitFor { activity.supportFragmentManager.findFragmentByTag("onboard-tag") == null && topName(activity) == "Carl" &&
            stackOf(activity)!!.stackLayoutManager.let { it.findViewByPosition(it.topPosition) } != null }

        // Report: cancelled first (the card stays), then sent: the card goes as a nope.
        topCard(activity).findViewById<View>(ViewIds.report).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        // Cancelling must leave the card unanswered, so one frame is run before checking that Carl
        // is still on top.
        frames()
        assertEquals("Carl", topName(activity))
        answerTop(activity, "Dan") {
            topCard(activity).findViewById<View>(ViewIds.report).performClick()
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            // The reason text goes into the first EditText found in the dialog's window.
            firstEditText(dialog.window!!.decorView)!!.setText("fake profile")
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        }
        assertEquals(activity.getString(StringIds.report_sent), ShadowToast.getTextOfLatestToast())
        waitFor { server.answerOf("anna", "carl") == "nope" }

        // A tap on the card opens the profile of the offer on top, identified by its offer id.
        topCard(activity).performClick()
        waitFor { activity.supportFragmentManager.findFragmentByTag("profile-tag") != null }
        assertEquals(offerNamed("Dan").offerId,
            activity.supportFragmentManager.findFragmentByTag("profile-tag")!!.requireArguments().getString("id"))
    }

    /** The guide cards: each is answered only in its own direction or by its own button. */
    @Test
    fun guideCardsAndTheirDirections() {
        server = serverWithOffers("Ben")
        val activity = openOfferStack(skipGuides = false)
        val title = activity.findViewById<TextView>(ViewIds.guideTitle)
        waitFor { topName(activity) == "Nope or Swipe left" && title.text.toString() == activity.getString(StringIds.nopeGuideTitle) }
        AppHost.screenshot(activity, "offer-stack-guide")

        // A right drag on the nope guide is the wrong direction; the card must return and stay
        // unanswered.
        drag(activity, 300f, 0f) // the wrong way: the card comes back
        waitFor { topName(activity) == "Nope or Swipe left" }
        answerTop(activity, "Like or Swipe right") { drag(activity, -300f, 0f) }
        waitFor { title.text.toString() == activity.getString(StringIds.likeGuideTitle) }
        // Answering a guide card stores that guide as seen.
        assertTrue(app.hasSeenGuide(MainActivity.Guide.NOPE_GUIDE))

        tap(activity, ViewIds.nopeButton) // the wrong button: the card comes back
        waitFor { topName(activity) == "Like or Swipe right" }
        answerTop(activity, "Reverse choice", match = true) { tap(activity, ViewIds.likeButton) }
        assertEquals(activity.getString(StringIds.your_match), latestMatchName())

        // On the reverse guide the rewind button is the answer, not a rewind of an earlier card.
        answerTop(activity, "Super Like or Swipe up") { tap(activity, ViewIds.rewindButton) }
        answerTop(activity, "Connect instantly") { drag(activity, 0f, -400f) }
        answerTop(activity, "Boost your visibility", match = true) { tap(activity, ViewIds.messageButton) }
        assertEquals(activity.getString(StringIds.instantMatch), latestMatchName())
        answerTop(activity, "Ben") { tap(activity, R.id.boost_action_view) }
        waitFor { ShadowToast.getTextOfLatestToast() == "You're ready to match now, have fun!" }
        listOf(MainActivity.Guide.LIKE_GUIDE, MainActivity.Guide.REVERSE_GUIDE, MainActivity.Guide.EXTRA_GUIDE,
            MainActivity.Guide.MESSAGE_GUIDE, MainActivity.Guide.BOOST_GUIDE).forEach { assertTrue(it.name, app.hasSeenGuide(it)) }
    }

    /** A boost starts with an item (dialog, bar) and is bought without one; the dialog can be turned off. */
    @Test
    fun boostWithAnItemAndWithout() {
        server = serverWithOffers("Ben")
        server.giveItems("anna", 2, 1)
        val activity = openOfferStack()
        waitFor { AppHost.offMain { app.hasItem(2) } }
        val bar = activity.findViewById<ProgressBar>(ViewIds.boostProgress)
        // No boost is running yet, so the bar is hidden.
        assertFalse(bar.isVisible)

        tap(activity, R.id.boost_action_view)
        // The boost starts in background work, and the dialog and bar appear only after it
        // finishes.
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
        // The purchase is redeemed by tagged work, and the boost item appears only once that work
        // has finished.
        awaitJobs("redeem-purchase-token")
        waitFor { AppHost.offMain { app.hasItem(2) } }
        tap(activity, R.id.boost_action_view)
        awaitJobs("startBoost")
        frames()
        // The dialog was turned off earlier, so a boost started now must not show it.
        assertNull(dialogFragment(activity))
        assertFalse(AppHost.offMain { app.hasItem(2) })
    }

    /**
     * A user without premium sees a banner and an interstitial every 10 swipes,
     * followed by the ad-free trial prompt; out of offers, the countdown and viewer count show; a
     * rewarded ad brings more offers, the subscribe button the purchase offer.
     */
    @Test
    fun adsAndMoreOffers() {
        // 21 men against a server quota of 20: the 21st shows only after the rewarded ad.
        val men = (1..21).map { "Man%02d".format(it) }
        server = serverWithOffers(*men.toTypedArray())
        val activity = openOfferStack()
        // Ads start a few seconds after launch; 6 s of main-looper time passes that delay.
        letTimePass(6) // the app starts its ads a few seconds after start
        waitFor { app.adsInitialized }
        frames()
        val banner = activity.findViewById<FrameLayout>(ViewIds.bannerWrapper)
        assertTrue(banner.childCount == 1 && banner.getChildAt(0) is AdView)

        // The server's quota gives 20 offers; each 10th card swiped shows an interstitial and then the prompt.
        // The user nopes whatever card is on top until none is left. The stack asks for more offers as
        // its last card is answered; when that load reaches the server before the answer does, the
        // card comes back unanswered, and the user nopes it again.
        var prompts = 0
        // Names are collected as a set: a card that comes back unanswered is noped again, and
        // counting it twice is harmless.
        val swiped = mutableListOf<String>()
        // unanswered in the database: an offers list read before the last answer was stored may show an answered card a moment
        fun unansweredTop() = topName(activity)?.takeIf { offerNamed(it).response == 0 }
        // what the user sees; the hidden stack may still sit on the last card, moved back to it by an older list
        fun outOfOffers() = activity.findViewById<View>(ViewIds.outOfOffersIndicator).isVisible &&
            AppHost.workStates("loading_work_tag").all { it.isFinished } && AppHost.offMain { app.datingDao.getAllOffers() }.none { it.response == 0 }
        // The loop stops only when no unanswered card is on top and the app really is out of
        // offers.
        while (true) {
            waitFor { unansweredTop() != null || outOfOffers() }
            // A null here means out of offers, since the wait above ended on one of its two
            // conditions.
            val name = unansweredTop() ?: break
            swiped += name
            tap(activity, ViewIds.nopeButton)
            // the stack has taken the answer in before the next tap
            waitFor { stackOf(activity)!!.offerAdapter!!.offers!!.first { it.name == name }.response != 0 }
            frames()
            // The prompt follows every 10th swipe: 20 swipes give 2 prompts.
            dialogFragment(activity)?.let {
                prompts++
                assertEquals(activity.getString(StringIds.try_ad_free_trial), it.requireArguments().getString("title"))
                if (prompts == 1) AppHost.screenshot(activity, "offer-stack-ad-prompt")
                (it.dialog as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
                waitFor { dialogFragment(activity) == null }
            }
        }
        // 20 swipes at one prompt per 10 give exactly 2 prompts.
        assertEquals(2, prompts)
        assertEquals(men.take(20).toSet(), swiped.toSet())
        // Noped cards that came back are answered again, but the server must end with 20 nopes,
        // one per offered man.
        assertEquals(20, men.count { server.answerOf("anna", it.lowercase()) == "nope" })
        frames()
        val countdown = activity.findViewById<TextView>(ViewIds.newOffersCountdown).text.toString()
        // Only seconds may vary; hours and minutes depend on the shown clock steps.
        assertTrue(countdown, Regex("New offers will come in\n3h 59min \\d+s").matches(countdown))
        assertEquals(activity.getString(StringIds.profileViewersCount, 0),
            activity.findViewById<TextView>(ViewIds.profileViewers).text.toString())
        AppHost.screenshot(activity, "offer-stack-out-of-offers")

        // A rewarded ad: the server gives more, the 21st man comes.
        tap(activity, ViewIds.moreOffersAdButton)
        // The rewarded ad brings one more offer beyond the quota: the 21st man.
        waitFor { topName(activity) == "Man21" }
        assertFalse(activity.findViewById<View>(ViewIds.outOfOffersIndicator).isVisible)

        // More offers by subscribing: unpaid, the subscription's page of the purchase offer opens.
        tap(activity, ViewIds.nopeButton)
        waitFor { activity.findViewById<View>(ViewIds.outOfOffersIndicator).isVisible }
        tap(activity, ViewIds.moreOffersButton)
        waitFor { activity.supportFragmentManager.findFragmentByTag("onboard-tag") != null }
    }
}

// ---- the user's side of the offer stack, shared by the job tests above ----

private val app get() = AppHost.app

/** Anna (a woman of 30 in Helsinki) and the men she is offered, nearest first. */
private fun serverWithOffers(vararg men: String): DatingServer {
    // The user signs in as "anna"; her coordinates are the origin for each man's distance.
    val server = AppHost.start()
    server.registerUser("anna", "Anna", 1, 30, 60.17, 24.94)
    // Gender 0 for the men and 1 for the user.
    men.forEachIndexed { i, name -> server.registerUser(name.lowercase(), name, 0, 32, 60.171 + i * 0.01, 24.94) }
    return server
}

/**
 * Null while another fragment holds the tag, for example the purchase offer replacing the stack.
 */
private fun stackOf(activity: MainActivity) =
    activity.supportFragmentManager.findFragmentByTag("main_fragment") as OfferStackFragment?

private fun topName(activity: MainActivity) = stackOf(activity)?.currentOffer?.name

/** Launches the app, reaches the offer stack, closes the startup buy wall by its X and, unless told not to, skips the guides. */
private fun openOfferStack(skipGuides: Boolean = true): MainActivity {
    // The buy wall opens at startup and must be closed before the stack can be reached.
    val activity = AppHost.launch("anna").get()
    AppHost.closeBuyWall(activity)
    if (skipGuides) {
        // The current list is kept so a list read after the skip can be told apart by identity.
        val shown = stackOf(activity)!!.offerAdapter!!.offers
        activity.findViewById<CheckBox>(ViewIds.skipGuide).performClick()
        // settled: the stack shows offers read after every guide card was stored as answered
        waitFor {
            val offers = stackOf(activity)!!.offerAdapter!!.offers!!
            // A new list instance is required; an unchanged one could still hold unanswered guide
            // cards.
            offers !== shown && offers.none { it.offerCause == OfferCause.GUIDE.ordinal && it.response == 0 } &&
                stackOf(activity)!!.currentOffer?.offerCause != OfferCause.GUIDE.ordinal
        }
    }
    return activity
}

/**
 * Answers the top card by [answer] (leaving the new-match screen it brings when [match]) and waits
 * until the stack has settled on [next]: it shows offers read from the database after the answer was
 * stored (an offers update read before it may still arrive after the swipe; a user's next swipe
 * comes after it anyway).
 */
private fun answerTop(activity: MainActivity, next: String?, match: Boolean = false, answer: () -> Unit) {
    // The top card is read before answering, so its answer can be found in a later list.
    val name = topName(activity)!!
    val shown = stackOf(activity)!!.offerAdapter!!.offers
    answer()
    // A match opens a screen over the stack; it must be left before the stack can settle.
    if (match) keepSwiping(activity)
    waitFor {
        val offers = stackOf(activity)!!.offerAdapter!!.offers!!
        // The identity check requires a list read after the answer, not the one already shown.
        offers !== shown && offers.first { it.name == name }.response != 0 && topName(activity) == next
    }
}

/**
 * Runs frames until the stack's offers list has stayed the same for half a second of real time: no
 * offers list read from the database is still on its way (one that came during a swipe takes the
 * answer in place, before the list read after it was stored).
 */
private fun settle(activity: MainActivity) {
    // Any new list instance restarts the half-second quiet period.
    var shown = stackOf(activity)!!.offerAdapter!!.offers
    var since = System.nanoTime()
    waitFor {
        val offers = stackOf(activity)!!.offerAdapter!!.offers
        if (offers !== shown) { shown = offers; since = System.nanoTime() }
        // 500,000,000 ns is half a second of real time, not looper time.
        System.nanoTime() - since > 500_000_000
    }
}

/** Drags the top card by ([dx], [dy]) pixels with the finger, and lets go. */
private fun drag(activity: MainActivity, dx: Float, dy: Float) {
    val view = activity.findViewById<CardStackView>(ViewIds.cardStack)
    // The drag starts from the center of the card stack.
    val (x, y) = view.width / 2f to view.height / 2f
    val t = SystemClock.uptimeMillis()
    // Down, two moves, up at 0, 30, 60 and 90 ms: dx 300 passes x+0, +100, +200, +300.
    listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to 1 / 3f, MotionEvent.ACTION_MOVE to 2 / 3f,
        MotionEvent.ACTION_UP to 1f).forEachIndexed { i, (action, part) ->
        val event = MotionEvent.obtain(t, t + 30L * i, action, x + dx * part, y + dy * part, 0)
        view.dispatchTouchEvent(event)
        event.recycle()
    }
    // One frame lets the stack run its swipe or return animation step.
    frames()
}

private fun tap(activity: MainActivity, id: Int) {
    activity.findViewById<View>(id).performClick()
    // A frame after the click lets posted UI work run.
    frames()
}

/**
 * Throws if the top position has no laid-out view, for example right after the stack view is
 * rebuilt.
 */
private fun topCard(activity: MainActivity): View =
    activity.findViewById<CardStackView>(ViewIds.cardStack).layoutManager!!
        .findViewByPosition(stackOf(activity)!!.stackLayoutManager.topPosition)!!

/**
 * Reads the database off the main thread; throws if no offer has that name.
 */
private fun offerNamed(name: String) = AppHost.offMain { app.datingDao.getAllOffers() }.first { it.name == name }

/**
 * Null when no match is stored.
 */
private fun latestMatchName(): String? = AppHost.offMain { app.datingDao.getLatestMatch() }?.name

/** The device's frames: AppHost pauses the Choreographer, so the main looper's clock moves on a frame at a time. */
private fun frames(n: Int = 1) = repeat(n) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) }

/** Runs frames until [done] holds, while background threads go on; fails after [seconds]. */
private fun waitFor(seconds: Int = 20, done: () -> Boolean) {
    // 20 s default: 20,000,000,000 ns of real time.
    val end = System.nanoTime() + seconds * 1_000_000_000L
    while (true) {
        // Every check also moves the main looper 16 ms, so a wait of 1 s of real time at 20 ms
        // sleeps moves the device clock about 0.8 s.
        frames()
        if (done()) return
        check(System.nanoTime() < end) { "condition not met in $seconds s" }
        // The sleep gives background threads time to run between frames.
        Thread.sleep(20)
    }
}

/** Waits until no work tagged [tag] is enqueued or running. */
private fun awaitJobs(tag: String) = waitFor(30) {
    // The query blocks on its future, and an empty list counts as done.
    WorkManager.getInstance(app).getWorkInfosByTag(tag).get().none { !it.state.isFinished }
}

/** Lets [seconds] of the user's time pass on the main thread (tickers, delayed starts). */
private fun letTimePass(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

/**
 * Depth-first; null when the tree has no EditText.
 */
private fun firstEditText(view: View): EditText? = view as? EditText
    ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { firstEditText(group.getChildAt(it)) } }

private fun matchScreen(activity: MainActivity) =
    activity.supportFragmentManager.fragments.lastOrNull { it is MatchDetailFragment && it.isVisible }

/**
 * Waits for the new-match screen and leaves it by its keep-swiping button. The app may show a new
 * match twice (a second matches update can come before the match is stored as seen): each screen is
 * left the same way.
 */
private fun keepSwiping(activity: MainActivity) {
    waitFor { matchScreen(activity) != null }
    // A screen already left is skipped, so its button is never clicked twice while it is removed.
    val left = mutableSetOf<Fragment>()
    waitFor {
        matchScreen(activity)?.takeIf { it !in left }?.let { screen ->
            // the button works once the screen has bound its match
            val button = screen.view?.findViewById<View>(ViewIds.keepSwipingButton)?.takeIf { it.hasOnClickListeners() }
            if (button != null) { left += screen; button.performClick() }
        }
        // Done only when no match screen is visible and the stack is back in view.
        matchScreen(activity) == null && stackOf(activity)?.isVisible == true
    }
}

private fun dialogFragment(activity: MainActivity) =
    activity.supportFragmentManager.findFragmentByTag("dialog-fragment") as DialogFragment?

/** The purchase results the app publishes from here on. */
private fun purchaseResults(): MutableList<PurchaseResult> {
    // Synchronized, since the callback and this test thread both touch the list.
    val results = java.util.Collections.synchronizedList(mutableListOf<PurchaseResult>())
    app.purchaseResultEvents.addListener(Callback { results += it })
    return results
}

/** The purchase offer the app opened for a user without premium: SubscribeActivity with premium first. */
private fun nextPurchaseOffer(): Intent {
    // Peeking leaves the intent in the queue until the right activity has been started.
    waitFor { shadowOf(app).peekNextStartedActivity()?.component?.className == SubscribeActivity::class.java.name }
    // Taking the intent removes it, so the next call sees the next purchase offer.
    val intent = shadowOf(app).nextStartedActivity
    assertEquals(app.premiumSku, intent.getStringExtra("sku_id"))
    return intent
}
