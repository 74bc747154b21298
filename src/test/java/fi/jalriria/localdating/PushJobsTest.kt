/*
 * Drives the app's messaging service, reply service and notification receiver under Robolectric
 * against a DatingServer. It checks that pushes become database rows and notifications, and that
 * the messaging token reaches the server only after login. It also checks that an inline reply is
 * stored and delivered, and that the swipe reminder depends on how many offers were answered. Push
 * payloads come from the server's own API through api() and are packed by pushIntent, so they
 * match what the backend sends. Most steps wait with AppHost.waitUntil or awaitWork because a
 * push's effects show up asynchronously.
 */
package fi.jalriria.localdating

import android.app.Notification
import android.app.NotificationManager
import android.app.RemoteInput
import android.content.Intent
import android.os.Bundle
import android.util.Base64
import app.dating.ui.Offer
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.gson.JsonArray
import com.google.gson.JsonParser
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import resources.R
import server.DatingServer
import java.util.Date
import java.util.zip.Deflater

/**
 * Push messages into rows and notifications, the messaging token to the server, the
 * inline reply from a message notification, and the swipe reminder.
 */
@RunWith(RobolectricTestRunner::class)
class PushJobsTest {

    /**
     * Getters rather than stored values, so every access reads the current AppHost.app and its
     * manager.
     */
    private val app get() = AppHost.app
    private val dao get() = app.datingDao
    private val notificationManager get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Test
    fun pushesBecomeRowsAndNotificationsAndTheTokenReachesTheServer() {
        val server = AppHost.startWithPeople(ericLat = 60.30)
        AppHost.signIn("anna")

        // a token before any login is kept, not sent
        newToken("token-1")
        AppHost.waitUntil { app.userDetails.getString("messaging_token") == "token-1" }
        assertNull(messagingToken(server, "anna"))
        // the login sends it
        LoginWorker.enqueue()
        // Waits for the login to store an access token, then for queued work to finish; only after
        // that is the token expected on the server.
        AppHost.waitUntil(30) { app.userDetails.hasKey("access_token") }
        AppHost.awaitWork()
        assertEquals("token-1", messagingToken(server, "anna"))

        // what the backend pushes, in its own JSON
        val offers = api(server, "anna", "/profile/offers")
        // The whole offers array is pushed at once, exactly as the API returned it.
        push("offer", offers.toString())
        AppHost.waitUntil { offers().map { it.name }.containsAll(listOf("Ben", "Carl")) }
        // The offer title formats the first three pending names, so at least three offers must be
        // pending or pending[2] throws.
        val pending = AppHost.offMain { dao.getPendingOffers() }.map { it.name }
        AppHost.waitUntil { notifications().any { title(it) == app.getString(R.string.notification_new_offers_title, pending[0], pending[1], pending[2]) } }

        push("match", api(server, "anna", "/profile/matches")[0].toString())
        AppHost.waitUntil { notifications().any { title(it) == "You matched with Dan" } }
        val matchId = api(server, "anna", "/profile/matches")[0].asJsonObject["id"].asString
        // The row keeps the state as an int, hence the ordinal comparison; a pushed match starts
        // as NOT_SEEN.
        assertEquals(ViewState.NOT_SEEN.ordinal, AppHost.offMain { dao.getMatchById(matchId) }!!.matchState)

        push("message", api(server, "anna", "/profile/messages")[0].toString())
        AppHost.waitUntil { notifications().any { title(it) == "Dan" && text(it) == "Hi Anna" } }
        // the match's notification can still be answered next to the message's
        assertFalse(notifications().first { title(it) == "You matched with Dan" }.actions.any { shadowOf(it.actionIntent).isCanceled })
        assertEquals("Hi Anna", AppHost.offMain { dao.getLatestMessage() }?.message)

        // a payload cut short is dropped and the service goes on to the next push
        val service = Robolectric.buildService(MessagingService::class.java, pushIntent("offer", offers.toString(), cut = 20)).create().startCommand(0, 1)
        // The same service instance then takes a like push with startId 2, showing the bad payload
        // did not stop it.
        service.withIntent(pushIntent("like", api(server, "anna", "/profile/likers")[0].toString())).startCommand(0, 2)
        AppHost.waitUntil { notifications().any { title(it) == "Eric likes you" && text(it) == "Connect with Eric now!" } }
        assertEquals("Eric", AppHost.offMain { dao.getLikerByUserId(server.profileId("eric")) }?.name)

        // a type the app does not know, and a message without data, change nothing
        val shown = notifications().size
        push("poke", "{}")
        // Has a known type but no "data" extra.
        startMessagingService(Intent(app, MessagingService::class.java).putExtra("type", "match"))
        // There is no condition to wait for when nothing should change, so the test sleeps and
        // then drains the loopers before counting.
        Thread.sleep(500)
        AppHost.idle()
        assertEquals(shown, notifications().size)

        // a new token while logged in goes to the server
        newToken("token-2")
        // Token uploads while logged in happen without another LoginWorker run.
        AppHost.waitUntil(30) { messagingToken(server, "anna") == "token-2" }
        server.stop()
    }

    @Test
    fun inlineReplyStoresTheMessageAndSendsIt() {
        val server = AppHost.start()
        server.registerUser("anna", "Anna", 1, 30, 60.17, 24.94)
        server.registerUser("dan", "Dan", 0, 33, 60.16, 24.93)
        // Likes in both directions, then a message from Dan, which becomes the pushed message
        // below.
        server.like("dan", "anna")
        server.like("anna", "dan")
        server.sendMessage("dan", "anna", "Dinner?")
        AppHost.signIn("anna")
        LoginWorker.enqueue()
        AppHost.waitUntil(30) { app.userDetails.hasKey("access_token") }
        AppHost.awaitWork()
        push("message", api(server, "anna", "/profile/messages")[0].toString())
        AppHost.waitUntil { notifications().any { title(it) == "Dan" } }
        val notification = notifications().single { title(it) == "Dan" }
        // getNotification needs the id, found by matching the very Notification object among the
        // active ones.
        val id = notificationManager.activeNotifications.single { it.notification === notification }.id

        // an empty reply sends nothing and leaves the notification
        reply(notification, "")
        // Nothing should happen for an empty reply, so there is no condition to wait on; the
        // latest message must still be Dan's.
        Thread.sleep(500)
        assertEquals("Dinner?", latestMessage().message)
        assertNotNull(notificationManager.getNotification(id))

        reply(notification, "See you at six")
        // The reply is first stored locally as an own message.
        AppHost.waitUntil { latestMessage().let { it.ownMessage && it.message == "See you at six" } }
        // Then the "send_message" work must finish, after which the notification is removed.
        AppHost.awaitWork("send_message")
        AppHost.waitUntil { notificationManager.getNotification(id) == null }
        // dan reads it from the server
        AppHost.waitUntil { api(server, "dan", "/profile/messages").any { it.asJsonObject["message"]?.takeIf { m -> !m.isJsonNull }?.asString == "See you at six" } }
        server.stop()
    }

    @Test
    fun swipeReminderShowsBelowThirtySwipes() {
        // The notification id this test expects the reminder to be posted under.
        val reminder = -370043039
        AppHost.offMain {
            // 29 regular likes plus a guide offer answered NOPE; the reminder still shows, so only
            // the 29 regular answers count toward the threshold.
            dao.insertOffers((1..29).map { offer("o$it", SwipeChoice.LIKE) } + offer("guide", SwipeChoice.NOPE, OfferCause.GUIDE))
        }
        app.sendBroadcast(Intent(app, NotificationReceiver::class.java))
        AppHost.idle()
        val shown = notificationManager.getNotification(reminder)
        assertNotNull(shown)
        assertEquals("Increase your visibility", title(shown))
        // Cleared so the second check cannot see the first reminder.
        app.getSystemService(NotificationManager::class.java).cancelAll()

        // A NOPE also counts, bringing the regular answers to 30, so no reminder is posted.
        AppHost.offMain { dao.insertOffers(listOf(offer("o30", SwipeChoice.NOPE))) }
        app.sendBroadcast(Intent(app, NotificationReceiver::class.java))
        AppHost.idle()
        assertNull(notificationManager.getNotification(reminder))
    }

    // ---- helpers ----

    private fun offers() = AppHost.offMain { dao.getAllOffers() }.filter { it.offerCause != OfferCause.GUIDE.ordinal }

    /**
     * Throws if no message is stored yet.
     */
    private fun latestMessage() = AppHost.offMain { dao.getLatestMessage() }!!

    private fun notifications(): List<Notification> = notificationManager.allNotifications

    /**
     * Null when the notification has no title extra.
     */
    private fun title(n: Notification) = n.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString()

    private fun text(n: Notification) = n.extras.getCharSequence(Notification.EXTRA_TEXT)?.toString()

    private fun push(type: String, json: String) = startMessagingService(pushIntent(type, json))

    /** A push as Cloud Messaging delivers it: "type" and the zlib-compressed, Base64 "data" (its first [cut] bytes when given). */
    private fun pushIntent(type: String, json: String, cut: Int? = null): Intent {
        // A default Deflater writes zlib format; one deflate call fills the 64 KiB buffer and
        // returns the number of compressed bytes, used when no cut is given.
        val deflater = Deflater()
        deflater.setInput(json.toByteArray(Charsets.UTF_8))
        deflater.finish()
        val buffer = ByteArray(64 * 1024)
        val size = deflater.deflate(buffer)
        deflater.end()
        return Intent(app, MessagingService::class.java)
            .putExtra("type", type)
            .putExtra("data", Base64.encodeToString(buffer.copyOf(cut ?: size), Base64.DEFAULT))
    }

    /**
     * A token refresh in the intent form FirebaseMessagingService handles, carrying the token as
     * its extra.
     */
    private fun newToken(token: String) = startMessagingService(Intent(app, MessagingService::class.java)
        .setAction(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra(FirebaseMessagingService.EXTRA_TOKEN, token))

    /**
     * Each call creates a fresh service instance and starts it with startId 1.
     */
    private fun startMessagingService(intent: Intent) {
        Robolectric.buildService(MessagingService::class.java, intent).create().startCommand(0, 1)
    }

    /** What the notification's reply action hands the app: its intent with the typed text as remote input. */
    private fun reply(notification: Notification, text: String) {
        // Exactly one action must have remote inputs; none or several make single() throw.
        val action = notification.actions.single { it.remoteInputs?.isNotEmpty() == true }
        // A copy of the PendingIntent's saved intent, so the reply results can be added to it.
        val intent = Intent(shadowOf(action.actionIntent).savedIntent)
        // addResultsToIntent only keeps values whose key matches a RemoteInput's result key, so
        // "reply_text" must be the key the notification's RemoteInput uses.
        RemoteInput.addResultsToIntent(action.remoteInputs, intent, Bundle().apply { putCharSequence("reply_text", text) })
        Robolectric.buildService(SendMessageIntentService::class.java, intent).create().startCommand(0, 1)
    }

    private fun messagingToken(server: DatingServer, token: String): String? {
        // Reads DatingServer's private state by reflection; the users map is indexed with the
        // value passed as token (for example "anna"), and !! throws for an unknown user.
        val state = DatingServer::class.java.getDeclaredField("state").apply { isAccessible = true }.get(server)
        val user = (state.javaClass.getMethod("getUsers").invoke(state) as Map<*, *>)[token]!!
        return user.javaClass.getMethod("getMessagingToken").invoke(user) as String?
    }

    /** Calls the server as one of its users would (their own login, then the GET). */
    private fun api(server: DatingServer, token: String, path: String): JsonArray = AppHost.offMain {
        // Runs off the main thread: logs in by posting the value as firebase_token, then sends the
        // returned access_token in X-Access-Token. A response that is not a JSON array throws.
        val http = OkHttpClient()
        val login = http.newCall(Request.Builder().url(server.baseUrl + "/login")
            .post(FormBody.Builder().add("firebase_token", token).build()).build()).execute().use { it.body!!.string() }
        val access = JsonParser.parseString(login).asJsonObject["access_token"].asString
        JsonParser.parseString(http.newCall(Request.Builder().url(server.baseUrl + path).header("X-Access-Token", access).build())
            .execute().use { it.body!!.string() }).asJsonArray
    }

    /**
     * The id doubles as the name; cause, answer and fetch type are stored as ordinals, as the rows
     * keep them.
     */
    private fun offer(id: String, response: SwipeChoice, cause: OfferCause = OfferCause.REGULAR) = Offer(id, id, 30, "photo", emptyList(), "",
        0.1f, cause.ordinal, response.ordinal, Date(), FetchType.IN_ORDER.ordinal)
}
