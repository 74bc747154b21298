package app.dating.ui

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import app.dating.ui.MatchJobsHost.cell
import app.dating.ui.MatchJobsHost.fragment
import app.dating.ui.MatchJobsHost.rows
import app.dating.ui.MatchJobsHost.str
import app.dating.ui.MatchJobsHost.text
import fi.jalriria.localdating.AppHost
import fi.jalriria.localdating.ChatFragment
import fi.jalriria.localdating.MainActivity
import fi.jalriria.localdating.ProfileFragment
import fi.jalriria.localdating.R
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import resources.ViewIds
import server.DatingServer
import java.io.File

/** Job 13 (JOBS.md): the chat with a match, and the profile view of an offer and a match (job 14). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ChatJobsTest {

    private lateinit var server: DatingServer

    /** Frames come as the clock moves, so the guide's endless pulse does not keep the looper busy forever. */
    @Before
    fun setUp() {
        ShadowChoreographer.setPaused(true)
    }

    @After
    fun stop() = server.stop()

    private fun dao() = AppHost.app.datingDao

    /** Anna and Ben matched before the app starts and Ben wrote first; Anna opens their conversation from the matches screen. */
    private fun openChatWithBen(): Triple<MainActivity, String, ChatFragment> {
        server = AppHost.start()
        server.registerUser("anna", "Anna", 1, 30, 60.17, 24.94)
        server.registerUser("ben", "Ben", 0, 32, 60.18, 24.95, description = "Sails on weekends")
        server.like("ben", "anna")
        val match = server.like("anna", "ben")!!
        server.sendMessage("ben", "anna", "Hi Anna")
        val activity = AppHost.launch("anna").get()
        AppHost.closeBuyWall(activity)
        MatchJobsHost.skipGuides(activity)
        val conversations = MatchJobsHost.openMatches(activity).requireView().findViewById<RecyclerView>(R.id.conversations)
        cell(conversations, 0).performClick()
        AppHost.waitUntil { (fragment(activity, "CONVERSATION_$match") as ChatFragment?)?.isResumed == true }
        return Triple(activity, match, fragment(activity, "CONVERSATION_$match") as ChatFragment)
    }

    private fun messagesShown(chat: ChatFragment): List<String> {
        val list = chat.requireView().findViewById<RecyclerView>(R.id.messages_list)
        return (0 until list.adapter!!.itemCount).map { text(cell(list, it), R.id.message_view) }
    }

    private fun editTexts(view: View): List<EditText> = when (view) {
        is EditText -> listOf(view)
        is android.view.ViewGroup -> (0 until view.childCount).flatMap { editTexts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The toolbar's title view, as the user taps it. */
    private fun toolbarTitle(activity: MainActivity, title: String): TextView {
        val toolbar = activity.findViewById<Toolbar>(ViewIds.toolbar)
        AppHost.waitUntil { (0 until toolbar.childCount).any { (toolbar.getChildAt(it) as? TextView)?.text == title } }
        return (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { (it as? TextView)?.text == title } as TextView
    }

    private fun send(chat: ChatFragment, text: String) {
        chat.requireView().findViewById<EditText>(R.id.editText).setText(text)
        chat.requireView().findViewById<View>(R.id.sendMessage).performClick()
    }

    @Test
    fun chatSendsTextThroughTheServerToTheMatch() {
        val (activity, match, chat) = openChatWithBen()
        AppHost.waitUntil { messagesShown(chat) == listOf("Hi Anna") }

        send(chat, "Hello Ben")
        assertEquals("", chat.requireView().findViewById<EditText>(R.id.editText).text.toString())
        AppHost.awaitWork()
        AppHost.waitUntil { messagesShown(chat) == listOf("Hello Ben", "Hi Anna") }
        MatchJobsHost.look(activity, "j17-chat")
        // The local row was swapped for the server's copy, and Ben's app reads the message.
        val own = rows(dao().observeMessages(match)).first { it.ownMessage }
        assertNotNull(own.remoteId)
        val benReads = MatchJobsHost.readAs(server, "ben", "profile/messages").map { it.str("message") to it.asJsonObject["ownMessage"].asBoolean }
        assertEquals(listOf("Hi Anna" to true, "Hello Ben" to false), benReads)

        // An empty message: the chat has no check of its own, it goes out as typed and the server keeps it.
        send(chat, "")
        AppHost.awaitWork()
        AppHost.waitUntil { rows(dao().observeMessages(match)).count { it.ownMessage && it.remoteId != null } == 2 }
        assertEquals("", MatchJobsHost.readAs(server, "ben", "profile/messages").last().str("message"))

        // A send that fails (Ben has since reported the match away on the server) drops the local row.
        assertEquals(200, MatchJobsHost.postAs(server, "ben", "profile/matches/$match/report", mapOf("report" to "spam")))
        send(chat, "Are you there?")
        AppHost.awaitWork()
        AppHost.waitUntil { rows(dao().observeMessages(match)).none { it.message == "Are you there?" } }
        assertEquals(listOf("", "Hello Ben", "Hi Anna"), messagesShown(chat))
        assertEquals(0, MatchJobsHost.readAs(server, "anna", "profile/matches").size())
    }

    @Test
    fun chatSendsAPhotoThroughTheAttachmentScreen() {
        val (activity, match, chat) = openChatWithBen()
        val photo = File(AppHost.app.filesDir, "beach.png").apply {
            outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        chat.requireView().findViewById<EditText>(R.id.editText).setText("At the beach")
        chat.requireView().findViewById<View>(R.id.attachment).performClick()
        // The chooser opens; the user picks the photo.
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CHOOSER, started.intent.action)
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        AppHost.waitUntil { (fragment(activity, "image_composer_tag") as SendMessageFragment?)?.isResumed == true }
        val composer = fragment(activity, "image_composer_tag")!!.requireView()
        assertEquals("At the beach", composer.findViewById<EditText>(app.chat.R.id.message).text.toString())
        MatchJobsHost.look(activity, "j17-send-photo")
        composer.findViewById<ImageView>(app.chat.R.id.send).performClick()
        AppHost.waitUntil { fragment(activity, "image_composer_tag") == null && chat.isResumed }
        AppHost.awaitWork()

        val benReads = MatchJobsHost.readAs(server, "ben", "profile/messages").last()
        assertEquals("At the beach", benReads.str("message"))
        val photoId = benReads.str("photo")!!
        val served = AppHost.offMain { okhttp3.OkHttpClient().newCall(okhttp3.Request.Builder().url("${server.baseUrl}/photo/$photoId").build()).execute().use { it.code to it.body!!.bytes().size } }
        assertEquals(200, served.first)
        assertTrue(served.second > 0)
        val own = rows(dao().observeMessages(match)) { list -> list.any { it.ownMessage && it.remoteId != null } }.first { it.ownMessage }
        assertEquals(photoId, own.photoUri)
    }

    @Test
    fun reportingTheMatchDeletesIt() {
        val (activity, match, chat) = openChatWithBen()
        AppHost.waitUntil { chat.match != null }
        val toolbar = activity.findViewById<Toolbar>(ViewIds.toolbar)
        AppHost.waitUntil { toolbar.menu.findItem(R.id.action_contact) != null }
        // The overflow's item, as the toolbar hands the user's tap to the activity and its fragments.
        toolbar.menu.performIdentifierAction(R.id.action_contact, 0)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        MatchJobsHost.look(activity, "j17-report-match")
        editTexts(dialog.window!!.decorView).first().setText("Rude messages")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppHost.waitUntil { fragment(activity, "CONVERSATION_$match") == null }
        AppHost.waitUntil { AppHost.offMain { dao().getMatchByUserId(match) } == null }
        assertEquals(0, MatchJobsHost.readAs(server, "ben", "profile/matches").size())
        assertEquals(0, MatchJobsHost.readAs(server, "anna", "profile/matches").size())
    }

    @Test
    fun guideChatAnswersWithScriptedTips() {
        server = AppHost.start()
        server.registerUser("anna", "Anna", 1, 30, 60.17, 24.94)
        val activity = AppHost.launch("anna").get()
        AppHost.closeBuyWall(activity)
        // The first guide cards: nope the nope card, like the like card; the like card becomes a match.
        val stack = fragment(activity, "main_fragment") as OfferStackFragment
        val root = stack.requireView()
        AppHost.waitUntil { stack.offerAdapter?.offers?.isNotEmpty() == true }
        root.findViewById<ImageView>(ViewIds.nopeButton).performClick()
        AppHost.waitUntil { AppHost.offMain { dao().getOfferByUserId("NOPE_GUIDE")!!.response } != 0 }
        root.findViewById<ImageView>(ViewIds.likeButton).performClick()
        AppHost.waitUntil { fragment(activity, "match_fragment_LIKE_GUIDE")?.isResumed == true }
        AppHost.waitUntil { activity.findViewById<TextView>(ViewIds.reasonLabel).text == "Guide: Your match" }
        activity.findViewById<View>(ViewIds.openConversationButton).performClick()
        MatchJobsHost.waitOn(activity, "j17-guide-open") { (fragment(activity, "CONVERSATION_LIKE_GUIDE") as ChatFragment?)?.isResumed == true }
        val chat = fragment(activity, "CONVERSATION_LIKE_GUIDE") as ChatFragment

        send(chat, "Hi there")
        AppHost.waitUntil { chat.requireView().findViewById<RecyclerView>(R.id.messages_list).adapter!!.itemCount == 3 }
        MatchJobsHost.look(activity, "j17-guide-chat")
        val shown = messagesShown(chat)
        assertEquals("Hi there", shown[2])
        assertEquals("If you have chosen your words right, your match will write you back.", shown[1])
        assertTrue(shown[0].startsWith("Especially women tend to receive a lot of messages"))
        // Nothing went to the server.
        assertTrue(AppHost.workStates("send_message").isEmpty())
        assertEquals(0, MatchJobsHost.readAs(server, "anna", "profile/messages").size())
    }

    @Test
    fun profileViewShowsAnOfferAndAMatch() {
        server = AppHost.start()
        server.registerUser("anna", "Anna", 1, 30, 60.17, 24.94)
        server.registerUser("ben", "Ben", 0, 32, 60.18, 24.95, description = "Sails on weekends")
        server.registerUser("carl", "Carl", 0, 31, 60.19, 24.96, description = "Climbs rocks")
        server.like("ben", "anna")
        val match = server.like("anna", "ben")!!
        server.sendMessage("ben", "anna", "Hi Anna")
        val activity = AppHost.launch("anna").get()
        AppHost.closeBuyWall(activity)
        MatchJobsHost.skipGuides(activity)

        // An offer: tap Carl's card on the stack.
        val stack = fragment(activity, "main_fragment") as OfferStackFragment
        val cards = stack.requireView().findViewById<RecyclerView>(ViewIds.cardStack)
        AppHost.waitUntil { stack.currentOffer?.name == "Carl" }
        cell(cards, stack.stackLayoutManager.topPosition).performClick()
        MatchJobsHost.waitOn(activity, "j17-profile-offer") { (fragment(activity, "profile-tag") as ProfileFragment?)?.isResumed == true }
        val offer = fragment(activity, "profile-tag")!!.requireView()
        MatchJobsHost.waitOn(activity, "j17-profile-offer-name") { text(offer, R.id.profile_name) == "Carl, 31" }
        assertEquals("Climbs rocks", text(offer, R.id.profile_description))
        MatchJobsHost.look(activity, "j17-profile-offer")
        activity.onBackPressed()
        AppHost.waitUntil { fragment(activity, "profile-tag") == null }

        // A match: the chat's toolbar title opens the profile.
        val conversations = MatchJobsHost.openMatches(activity).requireView().findViewById<RecyclerView>(R.id.conversations)
        cell(conversations, 0).performClick()
        AppHost.waitUntil { (fragment(activity, "CONVERSATION_$match") as ChatFragment?)?.isResumed == true }
        toolbarTitle(activity, "Ben").performClick()
        AppHost.waitUntil { (fragment(activity, "profile-tag") as ProfileFragment?)?.isResumed == true }
        val profile = fragment(activity, "profile-tag")!!.requireView()
        AppHost.waitUntil { text(profile, R.id.profile_name) == "Ben, 32" }
        assertEquals("Sails on weekends", text(profile, R.id.profile_description))
        MatchJobsHost.look(activity, "j17-profile-match")
    }
}
