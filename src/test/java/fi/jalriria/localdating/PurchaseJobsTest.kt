package fi.jalriria.localdating

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import app.billing.PurchaseResult
import app.dating.ui.OfferStackFragment
import app.dating.ui.SkuPurchaseFragment
import app.dating.ui.SolneZoFragment
import app.dating.ui.showWithTarget
import app.solnezo.PeriodUnit
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.Duration
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowActivity
import server.DatingServer

/** Buying items and premium, the SKU dialogs, the SolneZo wall, redeeming and restoring. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PurchaseJobsTest {

    /**
     * A getter, so each access reads whatever app AppHost holds at the time.
     */
    private val app get() = AppHost.app
    private val results = mutableListOf<PurchaseResult>()

    /** A registered user near Helsinki with one other user around, at the offer stack. */
    private fun startReady(server: DatingServer): ActivityController<MainActivity> {
        server.registerUser("anna", "Anna", 1, 30, 60.17, 24.94)
        server.registerUser("ben", "Ben", 0, 32, 60.18, 24.95)
        // Collects every purchase result for the whole test; steps clear it before what they
        // check.
        app.purchaseResultEvents.addListener { results += it }
        return AppHost.launch("anna")
    }

    /** Waits as AppHost.waitUntil does, letting the device clock run on (delayed main-thread work). */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    /**
     * Idling on each poll lets the clock run, so delayed main-thread work runs while waiting;
     * without it, posted tasks would stay queued and the condition could time out.
     */
    private fun waitFor(seconds: Int = 20, done: () -> Boolean) = AppHost.waitUntil(seconds) { idle(); done() }

    private fun awaitWork() = waitFor(30) { AppHost.workStates("loading_work_tag").all { it.isFinished } }

    /**
     * A safe cast: null while no fragment has the tag, so callers can poll.
     */
    private fun MainActivity.buyWall() = supportFragmentManager.findFragmentByTag("buy-wall-fragment") as SolneZoFragment?

    private fun items() = AppHost.offMain { app.datingDao.getAllItems() }.associate { it.id to it.uses }

    /**
     * execute() blocks, so it runs off the main thread; body()!! throws when the response has no
     * body.
     */
    private fun serverItems() = AppHost.offMain { app.datingService.subscription().execute().body()!! }

    private fun menu(activity: MainActivity) = activity.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).menu

    private fun openMatchesAndTapBoost(activity: MainActivity) {
        menu(activity).findItem(R.id.matches).actionView!!.performClick()
        waitFor { activity.supportFragmentManager.findFragmentByTag("matches_fragment")?.view != null }
        activity.supportFragmentManager.findFragmentByTag("matches_fragment")!!.requireView()
            .findViewById<View>(R.id.boost_button).performClick()
        idle()
    }

    /** Runs the screen a parent started for a result, lets [act] use it and hands its result back. */
    private fun <T : Activity> answer(parent: Activity, type: Class<T>, act: (T) -> Unit): Intent {
        // Each call takes the next queued start-for-result, so answer calls must follow the order
        // in which the parent starts its screens.
        val started = shadowOf(parent).nextStartedActivityForResult
        assertEquals(type.name, started.intent.component!!.className)
        val child = Robolectric.buildActivity(type, started.intent).setup()
        idle()
        act(child.get())
        waitFor { child.get().isFinishing }
        val shadow = shadowOf(child.get())
        // The result is read from the shadow captured before destroy, and handed to the parent
        // only after the child is finishing, as a real return would be.
        child.pause().stop().destroy()
        shadowOf(parent).receiveResult(started.intent, shadow.resultCode, shadow.resultIntent)
        idle()
        return started.intent
    }

    private fun cancelOnboarding(parent: Activity, startPage: Int) = answer(parent, DatingOnboardingActivity::class.java) {
        it.findViewById<View>(R.id.onboarding_cancel).performClick()
    }.also { assertEquals(startPage, it.getIntExtra("start_page", -1)) }

    private fun closeSolneZo(parent: Activity) = answer(parent, SolneZoActivity::class.java) {
        waitFor { it.findViewById<View>(R.id.close_button) != null }
        it.findViewById<View>(R.id.close_button).performClick()
    }

    @Test
    fun itemWithoutPremiumGoesThroughSubscribeActivityByStrategy() {
        val server = AppHost.start()
        val main = startReady(server)
        val activity = main.get()
        AppHost.closeBuyWall(activity)
        openMatchesAndTapBoost(activity)
        // Not premium: the subscribe screen opens for premium, with the boost as the fallback.
        val subscribe = shadowOf(activity).nextStartedActivity
        assertEquals(SubscribeActivity::class.java.name, subscribe.component!!.className)
        assertEquals("premium_1", subscribe.getStringExtra("sku_id"))
        assertEquals("boost_1", subscribe.getStringExtra("fallback_sku_id"))
        main.pause().stop()

        fun run(strategy: String, intent: Intent = subscribe, steps: (SubscribeActivity) -> Unit): ShadowActivity {
            // Set before the activity is built so the strategy is already in place when setup
            // runs.
            FirebaseRemoteConfig.getInstance().overrideValue("subscription_strategy", strategy)
            results.clear()
            // Clears starts left queued by the previous run, so answer reads only this run's
            // screens.
            shadowOf(app).clearNextStartedActivities()
            val controller = Robolectric.buildActivity(SubscribeActivity::class.java, intent).setup()
            idle()
            steps(controller.get())
            // The strategy is the failure message, naming which run did not finish.
            assertTrue(strategy, controller.get().isFinishing)
            return shadowOf(controller.get()).also { controller.pause().stop().destroy() }
        }
        val billed = listOf(PurchaseResult(23432, false), PurchaseResult(23435, false))
        // Premium and then the fallback item are offered and cancelled; then the help pages on the boost page.
        run("SUBSCRIBE_HELP") { cancelOnboarding(it, 5) }.also { assertEquals(Activity.RESULT_CANCELED, it.resultCode) }
        assertEquals(billed, results)
        run("SUBSCRIBE_HELP_SOLNEZO") { cancelOnboarding(it, 5); closeSolneZo(it) }
        assertEquals(billed, results)
        run("SUBSCRIBE_SOLNEZO_HELP") { closeSolneZo(it); cancelOnboarding(it, 5) }
        assertEquals(billed, results)
        // The wall straight away, or the help first: nothing is billed until the user asks.
        run("SOLNEZO_HELP") { closeSolneZo(it); cancelOnboarding(it, 5) }
        assertEquals(emptyList<PurchaseResult>(), results)
        run("HELP_SOLNEZO", SubscribeActivity.createIntent(app, "premium_1", "message_1")) {
            cancelOnboarding(it, 6); closeSolneZo(it)
        }
        // No fallback and an unknown strategy name (read as SUBSCRIBE_HELP): premium only, then the rewind page.
        run("NO_SUCH_STRATEGY", SubscribeActivity.createIntent(app, "premium_1")) { cancelOnboarding(it, 7) }
        assertEquals(listOf(PurchaseResult(23432, false)), results)
        // The wall closes as bought once the user owns premium: the subscribe screen ends with OK.
        run("SUBSCRIBE_SOLNEZO") {
            // Recording the subscription while the wall is open makes it close as bought, ending
            // the subscribe screen with OK.
            answer(it, SolneZoActivity::class.java) { ra.g_2.recordSubscription("premium_weekly_1", "sub-token-1") }
        }.also { assertEquals(Activity.RESULT_OK, it.resultCode) }
        awaitWork()
        assertTrue(serverItems().subscription != null)
        server.stop()
    }

    @Test
    fun subscribeThenItemsAreBoughtDirectAndRedeemed() {
        val server = AppHost.start()
        val main = startReady(server)
        val activity = main.get()
        AppHost.closeBuyWall(activity)
        // Subscribe from the menu: billing cancels, the premium help page opens.
        val stack = activity.supportFragmentManager.findFragmentByTag("main_fragment") as OfferStackFragment
        val menu = menu(activity)
        waitFor { menu.findItem(R.id.subscribe_menu_item) != null }
        assertTrue(menu.findItem(R.id.subscribe_menu_item).isVisible)
        stack.onOptionsItemSelected(menu.findItem(R.id.subscribe_menu_item))
        waitFor { activity.supportFragmentManager.findFragmentByTag("onboard-tag") != null }
        assertEquals(listOf(PurchaseResult(5345, false)), results)
        // The user completes it in billing: the token goes to the server, which grants premium and items.
        ra.g_2.recordSubscription("premium_1", "sub-token-1")
        awaitWork()
        // Waits until the app treats the user as premium before the last result is checked.
        waitFor { app.shouldSkipSubscriptionCheck() }
        assertEquals(PurchaseResult(5345, true), results.last())
        val expiry = serverItems().subscription!!.expiresAt!!.time - System.currentTimeMillis()
        // A 30-day period, less the time spent since granting: 30 * 86_400_000 = 2_592_000_000 ms,
        // so anything just under it lands in range.
        assertTrue(expiry in 29 * 86_400_000L..30 * 86_400_000L)
        val granted = items()
        assertTrue(granted.toString(), granted.keys.containsAll(listOf(1, 2, 3)))
        // The same token again is refused (410) and changes nothing.
        ra.g_2.recordSubscription("premium_1", "sub-token-1")
        awaitWork()
        // Compared in whole minutes so the milliseconds between the two reads do not fail it; an
        // equal expiry shows the refused token added no time.
        assertEquals(expiry / 60_000, (serverItems().subscription!!.expiresAt!!.time - System.currentTimeMillis()) / 60_000)
        assertEquals(granted, items())

        // Premium now: an item is bought directly, no subscribe screen; billing cancels it.
        activity.supportFragmentManager.popBackStack("onboard-tag", 1)
        idle()
        results.clear()
        openMatchesAndTapBoost(activity)
        assertNull(shadowOf(activity).nextStartedActivity)
        waitFor { results.isNotEmpty() }
        assertEquals(listOf(PurchaseResult(17391, false)), results)
        // Recorded: redeemed on the server, stored, consumed in billing.
        ra.g_2.recordPurchase("boost_3", "item-token-1")
        awaitWork()
        // boost_3 adds 3 uses to item 2, on top of what premium granted.
        assertEquals(granted.getValue(2) + 3, items()[2])
        assertEquals(PurchaseResult(17391, true), results.last())
        // A used item token: 410, the purchase is consumed and offered again (cancelled here).
        results.clear()
        ra.g_2.recordPurchase("boost_3", "item-token-1")
        awaitWork()
        waitFor { results.isNotEmpty() }
        assertEquals(listOf(PurchaseResult(17391, false)), results)
        // Read from the server, not the local store, to show the re-offered purchase granted no
        // further uses.
        assertEquals(granted.getValue(2) + 3, serverItems().items.first { it.id == 2 }.uses)
        server.stop()
    }

    /**
     * Null until the dialog fragment and its dialog exist, so waitFor can poll on it.
     */
    private fun dialog(activity: MainActivity) =
        (activity.supportFragmentManager.findFragmentByTag("dialog-fragment") as DialogFragment?)?.dialog as AlertDialog?

    @Test
    fun skuDialogsOfferPremiumWithTheItemAsFallback() {
        val server = AppHost.start()
        val activity = startReady(server).get()
        AppHost.closeBuyWall(activity)
        val stack = activity.supportFragmentManager.findFragmentByTag("main_fragment") as OfferStackFragment
        // The boost dialog: premium first; cancelled, the boost itself is offered; cancelled, the boost help page.
        app.getBoostFragment().showWithTarget(stack)
        waitFor { dialog(activity)?.isShowing == true }
        assertTrue(activity.supportFragmentManager.findFragmentByTag("dialog-fragment") is SkuPurchaseFragment)
        AppHost.screenshot(activity, "sku-dialog-boost")
        assertEquals(app.getString(R.string.premium_option), dialog(activity)!!.getButton(AlertDialog.BUTTON_POSITIVE).text.toString())
        dialog(activity)!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { activity.supportFragmentManager.findFragmentByTag("onboard-tag") != null }
        // Same code twice: premium is cancelled, then the boost offered as fallback is cancelled.
        assertEquals(listOf(PurchaseResult(17391, false), PurchaseResult(17391, false)), results)
        // The fallback is cleared once it has been offered.
        assertNull(app.fallbackSku)
        activity.supportFragmentManager.popBackStack("onboard-tag", 1)
        idle()
        // The message dialog's item button buys the item; recorded, it is redeemed and "message now?" follows.
        results.clear()
        app.getMessageFragment().showWithTarget(stack)
        waitFor { dialog(activity)?.isShowing == true }
        dialog(activity)!!.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        waitFor { results.isNotEmpty() }
        assertEquals(listOf(PurchaseResult(17393, false)), results)
        waitFor { activity.supportFragmentManager.findFragmentByTag("onboard-tag") != null }
        activity.supportFragmentManager.popBackStack("onboard-tag", 1)
        waitFor { stack.isResumed }
        ra.g_2.recordPurchase("message_2", "item-token-2")
        awaitWork()
        // The follow-up dialog is recognised only by its title argument.
        waitFor { activity.supportFragmentManager.fragments.any { it is DialogFragment && it.arguments?.getString("title") == app.getString(R.string.message_now) } }
        assertEquals(2, items()[3])
        assertEquals(PurchaseResult(17393, true), results.last())
        server.stop()
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp")
    fun solneZoWallOffersTheQueriedOptionsAndClosesOnceOwned() {
        val server = AppHost.start()
        val activity = startReady(server).get()
        // The startup wall; when a second commit of the offer stack overtook it (the race in
        // MainActivity.refreshState), the app's own call shows it again.
        if (!AppHost.awaitBuyWall(activity)) activity.showSolneZo()
        waitFor { activity.buyWall()?.view?.findViewById<View>(R.id.overlay)?.visibility == View.GONE }
        val wall = activity.buyWall()!!.requireView()
        val options = wall.findViewById<RecyclerView>(R.id.subscription_options)
        // The options arrive asynchronously; three rows are expected before any is read.
        waitFor { options.childCount == 3 }
        AppHost.screenshot(activity, "solnezo-wall")
        val adapter = options.adapter as app.solnezo.SolneZoFragment.SubscriptionOptionsAdapter
        assertEquals(listOf("premium_1", "one_time_premium_1", "premium_yearly_1"), (0..2).map { adapter.getDetailsAt(it)!!.sku })
        // Every option must carry the price the billing client reports.
        assertTrue((0..2).all { adapter.getDetailsAt(it)!!.price == com.android.billingclient.api.BillingClient.PRICE })
        // a period's M reads as months before its T and as minutes after it
        assertEquals("month and 5 minutes", PeriodUnit.format(activity.resources, "P1MT5M"))
        // The one-time option buys; billing cancels it and the wall stays.
        options.getChildAt(1).performClick()
        idle()
        wall.findViewById<View>(R.id.proceed_button).performClick()
        waitFor { results.isNotEmpty() }
        assertEquals(listOf(PurchaseResult(-1, false)), results)
        assertTrue(activity.buyWall()?.isAdded == true)
        // Owned: the wall closes by itself and the token reaches the server.
        ra.g_2.recordSubscription("premium_yearly_1", "sub-token-3")
        waitFor { activity.buyWall()?.isAdded != true } // an overtaken start-up wall stays removed under the same tag
        awaitWork()
        val days = (serverItems().subscription!!.expiresAt!!.time - System.currentTimeMillis()) / 86_400_000L
        // A yearly period less the seconds since granting, truncated: (365 * 86_400_000 - 5_000) /
        // 86_400_000 = 364.
        assertEquals(364, days)
        server.stop()
    }

    @Test
    fun ownedPurchasesAreRestoredAtLogin() {
        val server = AppHost.start()
        // Owned in billing before the user is signed in: the redeem is refused (no token) and waits for login.
        ra.g_2.recordPurchase("super_like_5", "item-token-4")
        ra.g_2.recordSubscription("premium_weekly_1", "sub-token-4")
        awaitWork()
        // Nothing is stored before login, since the refused redeems grant nothing.
        assertTrue(items().isEmpty())
        startReady(server)
        // Signed in: both are redeemed from billing's owned list; the server grants them, the items are stored.
        waitFor(30) { serverItems().subscription != null && (items()[1] ?: 0) >= 5 }
        val restored = serverItems()
        // The added hour keeps elapsed time from truncating a week down: (604_800_000 - 5_000 +
        // 3_600_000) / 86_400_000 = 7.
        assertEquals(7, (restored.subscription!!.expiresAt!!.time - System.currentTimeMillis() + 3_600_000L) / 86_400_000L)
        val superLikes = restored.items.first { it.id == 1 }.uses
        assertTrue(superLikes >= 5)
        assertEquals(superLikes, items()[1])
        server.stop()
    }
}
