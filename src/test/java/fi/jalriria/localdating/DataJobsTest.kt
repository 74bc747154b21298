/*
 * Tests that the app's loading work fills the Room database on launch, on pull-to-refresh and on a
 * 60 s poll, and that the DAO keeps the rules those loads rely on. The first two tests seed
 * AppHost's stub server and let the app's workers load from it; the third calls the DAO directly.
 * Database reads go through AppHost.offMain, since Room refuses the test's thread, or through
 * LiveData observed while AppHost runs the main looper, so values posted back to the main thread
 * arrive.
 */
package fi.jalriria.localdating

import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.work.WorkManager
import app.dating.ui.Item
import app.dating.ui.Liker
import app.dating.ui.Match
import app.dating.ui.Message
import app.dating.ui.Offer
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import resources.ViewIds
import server.DatingServer
import java.time.Duration
import java.util.Date

/**
 * Data load on start, on pull-to-refresh and every 60 s, into the database; and the
 * database rules the loads rest on.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DataJobsTest {

    /**
     * A getter, so each test reads its own fresh Robolectric application and the DAO it holds.
     */
    private val app get() = AppHost.app
    private val dao get() = app.datingDao

    @Test
    fun startPullToRefreshAndPollLoadEverythingIntoRows() {
        val server = AppHost.startWithPeople()
        server.giveItems("anna", 1, 2)
        server.giveItems("anna", 2, 1)
        // The boost starts before launch so that the first load already sees it, which the
        // hasBoost assertion below checks.
        startBoostAs(server, "anna")
        val main = AppHost.launch("anna")
        val activity = main.get()

        // Guide offers are left out and the names are sorted because the stored order is not part
        // of the check; Eric is offered even though he already likes Anna.
        assertEquals(listOf("Ben", "Carl", "Eric"), offMainOffers().map { it.name }.sorted())
        // the first load stores the match history as opened
        assertEquals(listOf("Dan" to ViewState.OPENED.ordinal), matches().map { it.name to it.matchState })
        // messages() needs exactly one stored match, because it calls single().
        assertEquals(listOf("Hi Anna"), messages().map { it.message })
        assertEquals("Eric", AppHost.offMain { dao.getLikerByUserId(server.profileId("eric")) }?.name)
        assertEquals(mapOf(1 to 2, 2 to 0, 3 to 0), AppHost.offMain { dao.getAllItems() }.associate { it.id to it.uses })
        assertTrue(app.userDetails.hasBoost())

        // pull to refresh: the new message arrives, with its notification; nothing doubles
        server.sendMessage("dan", "anna", "Still there?")
        val layout = activity.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefresh)
        // Calls the layout's listener directly, as a swipe would, without simulating the gesture.
        refreshListener(layout).onRefresh()
        // The spinner must be off right after the call, before the triggered load finishes.
        assertFalse(layout.isRefreshing)
        AppHost.waitUntil { messages().size == 2 }
        AppHost.awaitWork()
        assertEquals(listOf("Hi Anna", "Still there?"), messages().map { it.message })
        // Offers are upserted by id, so a second load must not add a second Ben.
        assertEquals(1, AppHost.offMain { dao.getAllOffers() }.count { it.name == "Ben" })
        assertEquals(listOf("Dan" to ViewState.OPENED.ordinal), matches().map { it.name to it.matchState })
        assertTrue(notifications().any { it.extras.getString(Notification.EXTRA_TITLE) == "Dan" &&
            it.extras.getCharSequence(Notification.EXTRA_TEXT).toString() == "Still there?" })

        // a minute later the poll loads what is new
        server.sendMessage("dan", "anna", "Hello?")
        server.registerUser("finn", "Finn", 0, 29, 60.17, 24.95)
        // Moves the main looper's clock past the 60 s poll period, so the next load is due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        AppHost.waitUntil { messages().size == 3 }
        AppHost.awaitWork()
        assertTrue(offMainOffers().any { it.name == "Finn" })

        // closed, the activity polls no more
        main.pause().stop().destroy()
        // After destroy, a further 61 s must not add any record under the loading tag; the count
        // of records is compared, not their states.
        val loads = AppHost.workStates("loading_work_tag").size
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        assertEquals(loads, AppHost.workStates("loading_work_tag").size)
        server.stop()
    }

    @Test
    fun aFirstMatchesLoadThatFailsLeavesTheHistoryForTheNextLoadToStoreAsOpened() {
        val server = AppHost.startWithPeople()
        AppHost.signIn("anna")
        // Only the login work runs here, with no activity, so matches load only when loadMatches
        // enqueues them.
        LoginWorker.enqueue()
        AppHost.waitUntil(30) { app.userDetails.hasKey("access_token") }
        AppHost.awaitWork()
        // The first matches load fails; the next one must still store Dan's match as opened, with
        // no new-match notification.
        server.unavailable(true)
        loadMatches()
        server.unavailable(false)
        loadMatches()
        assertEquals(listOf("Dan" to ViewState.OPENED.ordinal), matches().map { it.name to it.matchState })
        assertTrue(notifications().none { it.extras.getString(Notification.EXTRA_TITLE) == "You matched with Dan" })
        server.stop()
    }

    @Test
    fun upsertsKeepOneRowPerKeyAndTheMatchStateDeletesCascadeAndBadgesCount() {
        // Both LiveData objects exist before the inserts, so the badge checks observe the updated
        // rows.
        val counts = dao.observeNotificationCounts()
        val details = dao.observeMatchDetails()
        val newMatches = mutableListOf<String>()
        val newMessages = mutableListOf<String?>()
        AppHost.offMain {
            // o1 appears twice in one list; the later row wins, so o1 ends as Benjamin.
            dao.insertOffers(listOf(offer("o1", "Ben"), offer("o2", "Carl"), offer("o1", "Benjamin")))
            dao.insertOffers(listOf(offer("o2", "Carl Jr")))
            // The callback fires only for matches new to the table, so the re-insert of m1 below
            // adds nothing to newMatches.
            dao.insertMatches(listOf(match("m1", "Dan"), match("m2", "Erik"))) { newMatches += it.id }
            dao.updateMatch(dao.getMatchById("m1")!!.also { it.matchState = ViewState.OPENED.ordinal })
            dao.insertMatches(listOf(match("m1", "Daniel"))) { newMatches += it.id }
            dao.insertMessages(listOf(
                message("r1", "m1", own = false), message("r2", "m1", own = true),
                message("r3", "m2", own = false), message("r4", "m2", own = false, state = MessageStatus.SEEN))) { newMessages += it.remoteId }
            // r4 fetched again with new text keeps its stored row: text r4 stays, SEEN stays, and
            // the callback does not fire.
            dao.insertMessages(listOf(message("r4", "m2", own = false, text = "edited"))) { newMessages += it.remoteId }
            dao.insertItems(listOf(Item(1, 2, null)))
            dao.insertItems(listOf(Item(1, 5, null), Item(2, 1, null)))
            dao.insertLikers(listOf(liker("l1", "Finn")))
            dao.insertLikers(listOf(liker("l1", "Finnur")))
        }
        assertEquals(mapOf("o1" to "Benjamin", "o2" to "Carl Jr"), AppHost.offMain { dao.getAllOffers() }.associate { it.offerId to it.name })
        assertEquals(listOf("m1", "m2"), newMatches)
        val m1 = AppHost.offMain { dao.getMatchById("m1") }!!
        assertEquals("Daniel", m1.name)
        assertEquals(ViewState.OPENED.ordinal, m1.matchState)
        assertEquals(listOf("r1", "r2", "r3", "r4"), newMessages)
        // a message fetched again keeps the stored row, its read state with it
        val r4 = AppHost.offMain { dao.getMessageByRemoteId("r4") }!!
        assertEquals("text r4" to MessageStatus.SEEN.ordinal, r4.message to r4.messageState)
        assertEquals(mapOf(1 to 5, 2 to 1), AppHost.offMain { dao.getAllItems() }.associate { it.id to it.uses })
        assertEquals("Finnur", AppHost.offMain { dao.getLikerByUserId("l1") }!!.name)

        // badges: unread incoming messages (own and seen ones left out), matches not opened
        counts.assertBecomes(2 to 1) { it.unreadCount to it.unopenedMatches }
        details.assertBecomes(mapOf("m1" to 1, "m2" to 1)) { list -> list.associate { it.match.id to it.unreadCount } }

        // deleting a match removes its messages only
        AppHost.offMain { dao.deleteMatch(dao.getMatchById("m2")!!) }
        // Deleting m2 must cascade to r3 and r4 only.
        assertEquals(listOf("r1", "r2"), listOf("r1", "r2", "r3", "r4").filter { AppHost.offMain { dao.getMessageByRemoteId(it) } != null })
        // Only r1 remains unread and no match is left unopened.
        counts.assertBecomes(1 to 0) { it.unreadCount to it.unopenedMatches }
    }

    // ---- helpers ----

    private fun offMainOffers() = AppHost.offMain { dao.getAllOffers() }.filter { it.offerCause != OfferCause.GUIDE.ordinal }

    private fun loadMatches() {
        // result.get() blocks until the request is enqueued, so awaitWork does not find the
        // "matches" tag empty and return at once.
        WorkManager.getInstance(app).enqueue(LoadMatchesWorker.buildRequest()).result.get()
        AppHost.awaitWork("matches")
    }

    private fun matches() = dao.observeMatches().await { it }

    /**
     * Sorted by createdAt because the order in which the observed list arrives is not relied on.
     */
    private fun messages() = dao.observeMessages(matches().single().id).await { it }.sortedBy { it.createdAt }

    private fun notifications() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    private fun refreshListener(layout: SwipeRefreshLayout): SwipeRefreshLayout.OnRefreshListener {
        // Reads SwipeRefreshLayout's private listener field by reflection; a library version that
        // renames it breaks this helper.
        val field = SwipeRefreshLayout::class.java.getDeclaredField("mListener")
        field.isAccessible = true
        return field.get(layout) as SwipeRefreshLayout.OnRefreshListener
    }

    /** Observes [this] until it has a value and returns what [read] makes of the newest one. */
    private fun <T, R> LiveData<T>.await(read: (T) -> R): R {
        // Null stands for "no value yet", so a LiveData that emits null keeps the wait going until
        // it times out.
        var latest: T? = null
        val observer = Observer<T> { latest = it }
        observeForever(observer)
        try {
            // waitUntil runs the main looper, which is where LiveData delivers to the observer.
            AppHost.waitUntil { latest != null }
            return read(latest!!)
        } finally {
            // Removed even when the wait fails, so the observer does not outlive the helper.
            removeObserver(observer)
        }
    }

    /** Observes [this] until what [read] makes of its value is [expected] (or 10 s pass), then asserts it. */
    private fun <T, R> LiveData<T>.assertBecomes(expected: R, read: (T) -> R) {
        var latest: T? = null
        val observer = Observer<T> { latest = it }
        observeForever(observer)
        try {
            // runCatching swallows the timeout, so the failure comes from assertEquals and shows
            // the expected and the actual value.
            runCatching { AppHost.waitUntil(10) { latest?.let(read) == expected } }
            assertEquals(expected, latest?.let(read))
        } finally {
            removeObserver(observer)
        }
    }

    /**
     * Logs in with the token, takes the access_token from the JSON answer and posts to
     * /profile/boost with it, failing unless the answer is a success.
     */
    private fun startBoostAs(server: DatingServer, token: String) = AppHost.offMain {
        val http = OkHttpClient()
        val login = http.newCall(Request.Builder().url(server.baseUrl + "/login")
            .post(FormBody.Builder().add("firebase_token", token).build()).build()).execute().use { it.body!!.string() }
        val access = JsonParser.parseString(login).asJsonObject["access_token"].asString
        http.newCall(Request.Builder().url(server.baseUrl + "/profile/boost").header("X-Access-Token", access)
            .post(FormBody.Builder().build()).build()).execute().use { check(it.isSuccessful) }
    }

    /**
     * Fixed test values; only the id and the name vary, and the photo is derived from the id.
     */
    private fun offer(id: String, name: String) = Offer(id, name, 30, "photo$id", emptyList(), "", 0.1f,
        OfferCause.REGULAR.ordinal, SwipeChoice.NONE.ordinal, Date(), FetchType.IN_ORDER.ordinal)

    private fun match(id: String, name: String) = Match(id, name, 30, "photo$id", emptyList(), "", 0.1f,
        OfferCause.REGULAR.ordinal, Date(), ViewState.NOT_SEEN.ordinal, FetchType.IN_ORDER.ordinal)

    /**
     * The default text "text <remoteId>" is what the assertion on r4 expects to be kept.
     */
    private fun message(remoteId: String, matchId: String, own: Boolean, state: MessageStatus = MessageStatus.NOT_SEEN,
                        text: String = "text $remoteId") =
        Message(remoteId, matchId, text, Date(), own, null, state.ordinal, FetchType.IN_ORDER.ordinal)

    private fun liker(id: String, name: String) = Liker(id, name, 30, "photo$id", emptyList(), "", 0.1f,
        SwipeChoice.NONE.ordinal, Date())
}
