/*
 * Drives the matches, likers, new-match, chat and profile screens end to end under Robolectric,
 * against a local DatingServer. Each test starts the server with AppHost.start, registers users
 * and likes on it, launches MainActivity as one user, then taps views and waits on fragment tags,
 * adapter counts and DAO rows. The private helpers build shared setups (a ready match, an opened
 * chat) and read back views (message texts, photo pixel colours, the toolbar title). Results are
 * checked on both sides: the local database through the DAO and the server through
 * MatchJobsHost.readAs.
 */
package app.dating.ui

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.dating.ui.MatchJobsHost.cell
import app.dating.ui.MatchJobsHost.fragment
import app.dating.ui.MatchJobsHost.rows
import app.dating.ui.MatchJobsHost.shown
import app.dating.ui.MatchJobsHost.str
import app.dating.ui.MatchJobsHost.text
import fi.jalriria.localdating.AppHost
import fi.jalriria.localdating.ChatFragment
import fi.jalriria.localdating.MainActivity
import fi.jalriria.localdating.MessageStatus
import fi.jalriria.localdating.ProfileFragment
import fi.jalriria.localdating.R
import fi.jalriria.localdating.ViewState
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import nl.dionsegijn.konfetti.KonfettiView
import nl.dionsegijn.konfetti.ParticleSystem
import nl.dionsegijn.konfetti.listeners.OnParticleSystemUpdateListener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import resources.ViewIds
import server.DatingServer

/** The matches screen, likers, the new-match screen, the chat and the profile view. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MatchesJobsTest {

    private lateinit var server: DatingServer

    /**
     * Runs after each test, including failed ones, so the next test can start its own server.
     */
    @After
    fun stop() = server.stop()

    /**
     * Looked up through AppHost.app on each call instead of being stored, so no test keeps a DAO
     * from before its own AppHost.start.
     */
    private fun dao() = AppHost.app.datingDao

    /** Anna and Ben matched before the app starts and Ben wrote first; Carl is on offer; Anna's app is at the offer stack. */
    private fun launchMatchedWithBen(): Pair<MainActivity, String> {
        // Starts a fresh server for this test and stores it in the field, so stop() can reach it
        // afterwards.
        server = AppHost.start()
        server.registerUser("anna", "Anna", 1, 30, 60.17, 24.94)
        server.registerUser("ben", "Ben", 0, 32, 60.18, 24.95, description = "Sails on weekends", photos = listOf(photo(Color.BLUE)))
        server.registerUser("carl", "Carl", 0, 31, 60.19, 24.96, description = "Climbs rocks", photos = listOf(photo(Color.RED), photo(Color.GREEN)))
        // Ben likes first, so Anna's like on the next line completes a match and returns its id.
        // That returned id is nullable, and the !! fails the setup if no match was made.
        server.like("ben", "anna")
        val match = server.like("anna", "ben")!!
        // Sent before launch, so the app's first load already holds the match and its unread
        // message.
        server.sendMessage("ben", "anna", "Hi Anna")
        val activity = AppHost.launch("anna").get()
        // The buy wall and the guide screens are closed here, so the offer stack is in front when
        // the caller gets the activity.
        AppHost.closeBuyWall(activity)
        MatchJobsHost.skipGuides(activity)
        return activity to match
    }

    /** A one-colour picture stored on the server; its id. */
    private fun photo(color: Int): String = server.addPhoto(ByteArrayOutputStream().also {
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray())

    /** The colours of the profile's photos, top to bottom, once loaded. */
    private fun photoColours(profile: View): List<Int?> = profile.findViewById<LinearLayout>(R.id.profile_photos).let { photos ->
        (0 until photos.childCount).map { ((photos.getChildAt(it) as ImageView).drawable as? BitmapDrawable)?.bitmap?.getPixel(0, 0) }
    }

    /** Anna opens her conversation with Ben from the matches screen. */
    private fun openChatWithBen(): Triple<MainActivity, String, ChatFragment> {
        // Builds the same start as launchMatchedWithBen, in which Ben's is the only conversation.
        val (activity, match) = launchMatchedWithBen()
        val conversations = MatchJobsHost.openMatches(activity).requireView().findViewById<RecyclerView>(R.id.conversations)
        // Cell 0 is Ben's conversation, the only one in the list.
        cell(conversations, 0).performClick()
        // The chat fragment is tagged "CONVERSATION_" followed by the match id, and the helper
        // waits until it is resumed before handing it out.
        AppHost.waitUntil { (fragment(activity, "CONVERSATION_$match") as ChatFragment?)?.isResumed == true }
        return Triple(activity, match, fragment(activity, "CONVERSATION_$match") as ChatFragment)
    }

    /**
     * Walks every adapter position through cell, so the texts come back in the list's own order,
     * which the tests show to be newest first.
     */
    private fun messagesShown(chat: ChatFragment): List<String> {
        val list = chat.requireView().findViewById<RecyclerView>(R.id.messages_list)
        // Each position is read through cell, which takes a RecyclerView and a position and gives
        // back that row's view.
        return (0 until list.adapter!!.itemCount).map { text(cell(list, it), R.id.message_view) }
    }

    /**
     * A depth-first walk of the view tree that returns the EditTexts in tree order. The report
     * test uses it to find the dialog's input field without knowing its id.
     */
    private fun editTexts(view: View): List<EditText> = when (view) {
        is EditText -> listOf(view)
        is android.view.ViewGroup -> (0 until view.childCount).flatMap { editTexts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The toolbar's title view, as the user taps it. */
    private fun toolbarTitle(activity: MainActivity, title: String): TextView {
        // The title is found by its text among the toolbar's direct children, because the test
        // needs the view itself in order to tap it.
        val toolbar = activity.findViewById<Toolbar>(ViewIds.toolbar)
        // Waits first, since the chat sets its title only after it has loaded the match.
        AppHost.waitUntil { (0 until toolbar.childCount).any { (toolbar.getChildAt(it) as? TextView)?.text == title } }
        return (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { (it as? TextView)?.text == title } as TextView
    }

    /**
     * Sets the text, then taps send. The chat test checks right after this that the tap has
     * already cleared the input field.
     */
    private fun send(chat: ChatFragment, text: String) {
        chat.requireView().findViewById<EditText>(R.id.editText).setText(text)
        chat.requireView().findViewById<View>(R.id.sendMessage).performClick()
    }

    @Test
    fun matchesScreenListsNewMatchesAndConversationsWithBadgesAndOpensThem() {
        // This test builds its own setup instead of calling launchMatchedWithBen, because Carl's
        // match has to come after the first load and not before it.
        server = AppHost.start()
        server.registerUser("anna", "Anna", 1, 30, 60.17, 24.94)
        server.registerUser("ben", "Ben", 0, 32, 60.18, 24.95)
        server.registerUser("carl", "Carl", 0, 31, 60.19, 24.96)
        server.like("ben", "anna")
        val benMatch = server.like("anna", "ben")!!
        server.sendMessage("ben", "anna", "Hi Anna")
        val activity = AppHost.launch("anna").get()
        AppHost.closeBuyWall(activity)
        MatchJobsHost.skipGuides(activity)

        // After the first load: Carl matches Anna and writes twice; the app's 60 s load brings it in.
        server.like("carl", "anna")
        val carlMatch = server.like("anna", "carl")!!
        server.sendMessage("carl", "anna", "Hello from Carl")
        // Keeps Carl's two messages apart in time, so their newest-first order is fixed: "Are you
        // there?" comes before "Hello from Carl".
        Thread.sleep(5)
        server.sendMessage("carl", "anna", "Are you there?")
        // Runs the app's periodic load now, which brings in Carl's match and messages.
        MatchJobsHost.pollLoad()
        // Carl's match opens the new-match screen. Leaving it returns to the stack, from which the
        // matches screen can be opened.
        MatchJobsHost.keepSwiping(activity, carlMatch)

        val matches = MatchJobsHost.openMatches(activity)
        val root = matches.requireView()
        val row = root.findViewById<RecyclerView>(R.id.matches)
        val conversations = root.findViewById<RecyclerView>(R.id.conversations)
        // The row holds 3 cells (likes header, Carl, Ben) and there are 2 conversations, one each
        // for Carl and Ben.
        AppHost.waitUntil { row.adapter!!.itemCount == 3 && conversations.adapter!!.itemCount == 2 }
        MatchJobsHost.look(activity, "matches")
        // The likes header first, then the matches with unread messages, the newest conversation first.
        assertEquals("No likes yet", text(cell(row, 0), R.id.name_view))
        assertEquals(listOf("Carl", "Ben"), (1..2).map { text(cell(row, it), R.id.name_view) })
        assertEquals(listOf("Are you there?", "Hi Anna"), (0..1).map { text(cell(conversations, it), R.id.message_view) })
        // Badges: Carl's match is new (not opened), Ben's came with the first load and counts as opened.
        assertEquals("1", text(root, R.id.new_matches_count))
        // 3 unread in all: Carl's 2 plus Ben's 1. Only Carl's cells show their own count; Ben's
        // cells hide theirs, as the next lines check.
        assertEquals("3", text(root, R.id.unread_messages_count))
        assertTrue(shown(cell(row, 1), R.id.message_count_view))
        assertEquals("2", text(cell(row, 1), R.id.message_count_view))
        assertFalse(shown(cell(row, 2), R.id.message_count_view))
        assertEquals("2", text(cell(conversations, 0), R.id.message_count_view))
        assertFalse(shown(cell(conversations, 1), R.id.message_count_view))
        assertFalse(shown(root, R.id.no_matches_text))

        // Opening Carl's conversation shows his messages and reads them.
        cell(conversations, 0).performClick()
        AppHost.waitUntil { (fragment(activity, "CONVERSATION_$carlMatch") as ChatFragment?)?.isResumed == true }
        val chat = fragment(activity, "CONVERSATION_$carlMatch")!!.requireView().findViewById<RecyclerView>(R.id.messages_list)
        AppHost.waitUntil { chat.adapter!!.itemCount == 2 }
        assertEquals(listOf("Are you there?", "Hello from Carl"), (0..1).map { text(cell(chat, it), R.id.message_view) })
        // The wait ends only when every one of Carl's messages in the DAO has the SEEN state.
        AppHost.waitUntil { MatchJobsHost.rows(dao().observeMessages(carlMatch)).all { it.messageState == MessageStatus.SEEN.ordinal } }
        assertEquals(ViewState.OPENED.ordinal, AppHost.offMain { dao().getMatchById(carlMatch)!!.matchState })
        activity.onBackPressed()
        AppHost.waitUntil { (fragment(activity, "matches_fragment") as MatchesFragment?)?.isResumed == true }
        val back = fragment(activity, "matches_fragment")!!.requireView()
        // The row shrinks to 2 cells, the header and Ben, because an opened match leaves the row.
        // The new-match badge disappears with it.
        AppHost.waitUntil { back.findViewById<RecyclerView>(R.id.matches).adapter!!.itemCount == 2 }
        AppHost.waitUntil { !shown(back, R.id.new_matches_count) }
        // Carl's messages are now read, so only Ben's 1 unread message is left in the count.
        assertEquals("1", text(back, R.id.unread_messages_count))

        // Random match picks among the matches in the row: only Ben is left there.
        back.findViewById<Button>(R.id.random_match_button).performClick()
        AppHost.waitUntil { (fragment(activity, "CONVERSATION_$benMatch") as ChatFragment?)?.isResumed == true }
    }

    @Test
    fun newMatchShowsOnceWithConfettiAndLeadsToItsConversation() {
        server = AppHost.start()
        server.registerUser("anna", "Anna", 1, 30, 60.17, 24.94)
        server.registerUser("ben", "Ben", 0, 32, 60.18, 24.95)
        server.registerUser("carl", "Carl", 0, 31, 60.19, 24.96)
        server.like("ben", "anna")
        val activity = AppHost.launch("anna").get()
        AppHost.closeBuyWall(activity)
        MatchJobsHost.skipGuides(activity)
        // Each burst that starts is recorded here, so its size counts how many times the confetti
        // started.
        val bursts = mutableListOf<ParticleSystem>()
        activity.findViewById<KonfettiView>(fi.jalriria.localdating.R.id.viewKonfetti).onParticleSystemUpdateListener =
            object : OnParticleSystemUpdateListener {
                override fun onParticleSystemStarted(view: KonfettiView, system: ParticleSystem, activeSystems: Int) { bursts += system }
                override fun onParticleSystemEnded(view: KonfettiView, system: ParticleSystem, activeSystems: Int) {}
            }

        // Anna likes Ben, who liked her: the answer comes back as a match.
        val stack = fragment(activity, "main_fragment") as OfferStackFragment
        // Ben liked Anna before launch, so liking him here completes a match.
        AppHost.waitUntil { stack.currentOffer?.name == "Ben" }
        stack.requireView().findViewById<ImageView>(ViewIds.likeButton).performClick()
        // Lets the like's work run; the match row only appears after it.
        AppHost.awaitWork()
        // This rows call waits until its predicate holds, here until the DAO holds exactly one
        // match, then reads Ben's match id from it.
        val benMatch = MatchJobsHost.rows(dao().observeMatches()) { it.size == 1 }.single().id
        AppHost.waitUntil { (fragment(activity, "match_fragment_$benMatch") as MatchDetailFragment?)?.isResumed == true }
        AppHost.waitUntil { activity.findViewById<android.widget.TextView>(ViewIds.reasonLabel).text == "Ben is new in your area" }
        MatchJobsHost.look(activity, "new-match")
        // Exactly 1 burst for the one new match.
        assertEquals(1, bursts.size)
        // Once its screen has shown, the match moves to the SEEN state, which is what keeps that
        // screen from showing again.
        AppHost.waitUntil { AppHost.offMain { dao().getMatchById(benMatch)!!.matchState } == ViewState.SEEN.ordinal }

        // Keep swiping returns to the offer stack; the next loads do not show the same match again.
        activity.findViewById<Button>(ViewIds.keepSwipingButton).performClick()
        // The new-match fragment is removed and the offer stack is resumed again.
        AppHost.waitUntil { fragment(activity, "match_fragment_$benMatch") == null && stack.isResumed }
        // A further load with no new match must neither reopen Ben's screen nor start another
        // burst, which the next lines check.
        MatchJobsHost.pollLoad()
        AppHost.idle()
        assertNull(fragment(activity, "match_fragment_$benMatch"))
        assertEquals(1, bursts.size)

        // A second match, from the 60 s load: its screen opens the conversation.
        server.like("carl", "anna")
        val carlMatch = server.like("anna", "carl")!!
        MatchJobsHost.pollLoad()
        AppHost.waitUntil { fragment(activity, "match_fragment_$carlMatch")?.isResumed == true }
        // The count goes from 1 to 2, one burst for each new match.
        assertEquals(2, bursts.size)
        AppHost.waitUntil { activity.findViewById<android.widget.TextView>(ViewIds.reasonLabel).text == "Carl is new in your area" }
        // Opening the conversation removes the new-match fragment and marks the match OPENED, not
        // only SEEN.
        activity.findViewById<Button>(ViewIds.openConversationButton).performClick()
        AppHost.waitUntil { (fragment(activity, "CONVERSATION_$carlMatch") as ChatFragment?)?.isResumed == true }
        assertNull(fragment(activity, "match_fragment_$carlMatch"))
        AppHost.waitUntil { AppHost.offMain { dao().getMatchById(carlMatch)!!.matchState } == ViewState.OPENED.ordinal }
    }

    @Test
    fun likesHeaderOpensLikersForPremiumWhereLikeMatchesNopeDropsAndTapShowsTheProfile() {
        server = AppHost.start()
        server.registerUser("anna", "Anna", 1, 30, 60.17, 24.94)
        server.registerUser("ben", "Ben", 0, 32, 60.18, 24.95, description = "Sails on weekends")
        server.registerUser("carl", "Carl", 0, 31, 60.19, 24.96)
        server.registerUser("dave", "Dave", 0, 35, 60.2, 24.97)
        // Three users like Anna, so the likes header reads "3 likes" and the likers list holds
        // three cells.
        listOf("ben", "carl", "dave").forEach { server.like(it, "anna") }
        val activity = AppHost.launch("anna").get()
        AppHost.closeBuyWall(activity)
        MatchJobsHost.skipGuides(activity)
        // Anna owns premium: the billing stand-in records her subscription, as Play would.
        ra.g_2.recordSubscription(AppHost.app.premiumSku, "premium-token-anna")
        // Waits until the app treats Anna as subscribed, then lets the work that follows finish
        // before the matches screen opens.
        AppHost.waitUntil { AppHost.app.shouldSkipSubscriptionCheck() }
        AppHost.awaitWork()

        val matches = MatchJobsHost.openMatches(activity)
        val row = matches.requireView().findViewById<RecyclerView>(R.id.matches)
        // The header is cell 0 of the matches row, and its name text carries the likes count.
        AppHost.waitUntil { text(cell(row, 0), R.id.name_view) == "3 likes" }
        cell(row, 0).performClick()
        AppHost.waitUntil { (fragment(activity, "likers_fragment") as LikersFragment?)?.isResumed == true }
        fun likers() = fragment(activity, "likers_fragment")!!.requireView().findViewById<RecyclerView>(ViewIds.recyclerView)
        AppHost.waitUntil { likers().adapter!!.itemCount == 3 }
        MatchJobsHost.look(activity, "likers")
        // The likers list has no fixed order, so names are compared as a set, and later cells are
        // found through indexOf.
        val names = (0..2).map { text(cell(likers(), it), ViewIds.name) }
        assertEquals(setOf("Ben", "Carl", "Dave"), names.toSet())

        // Tap Ben's cell: his profile.
        cell(likers(), names.indexOf("Ben")).performClick()
        AppHost.waitUntil { (fragment(activity, "profile-tag") as ProfileFragment?)?.isResumed == true }
        val profile = fragment(activity, "profile-tag")!!.requireView()
        AppHost.waitUntil { text(profile, fi.jalriria.localdating.R.id.profile_name) == "Ben, 32" }
        assertEquals("Sails on weekends", text(profile, fi.jalriria.localdating.R.id.profile_description))
        MatchJobsHost.look(activity, "profile-liker")
        activity.onBackPressed()
        AppHost.waitUntil { fragment(activity, "profile-tag") == null }

        // Like Carl: a match on both sides; nope Dave: he leaves the list and the server keeps the answer.
        cell(likers(), names.indexOf("Carl")).findViewById<View>(ViewIds.likeOfferAction).performClick()
        AppHost.awaitWork()
        // The like made a match: its screen comes up, and the user goes back to the likers.
        val carlMatch = MatchJobsHost.rows(dao().observeMatches()) { it.size == 1 }.single().id
        // The like opened Carl's new-match screen, so the test leaves it before going back to the
        // likers.
        MatchJobsHost.keepSwiping(activity, carlMatch)
        MatchJobsHost.waitOn(activity, "likers-back") { fragment(activity, "likers_fragment")?.isResumed == true }
        // Carl leaves the list, so 2 cells remain: Ben and Dave.
        AppHost.waitUntil { likers().adapter!!.itemCount == 2 }
        // Dave's position is searched for again, because removing Carl may have shifted the cells.
        val daveAt = (0..1).first { text(cell(likers(), it), ViewIds.name) == "Dave" }
        val nopeDave = cell(likers(), daveAt).findViewById<View>(ViewIds.nopeOfferAction)
        nopeDave.performClick()
        AppHost.awaitWork()
        // After the nope, only Ben's cell is left in the list.
        AppHost.waitUntil { likers().adapter!!.itemCount == 1 }
        // A second tap on Dave's leaving cell answers no one, and nothing crashes.
        val crashes = mutableListOf<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }
        try {
            nopeDave.performClick()
            // Gives any work posted by the tap time to run and fail before the crash list is
            // checked.
            Thread.sleep(500)
        } finally {
            // The previous handler is restored in finally, so later tests never run with this
            // collecting handler.
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
        assertEquals(emptyList<Throwable>(), crashes)
        assertEquals("Ben", text(cell(likers(), 0), ViewIds.name))
        // Local state after the two answers: Carl is the only match and Ben the only liker left.
        assertEquals(listOf("Carl"), MatchJobsHost.rows(dao().observeMatches()).map { it.name })
        assertEquals(listOf("Ben"), MatchJobsHost.rows(dao().observeLikers()).map { it.name })
        assertEquals("like", server.answerOf("anna", "carl"))
        assertEquals("nope", server.answerOf("anna", "dave"))
        // On the server's side, Carl also sees exactly 1 match.
        assertEquals(1, MatchJobsHost.readAs(server, "carl", "profile/matches").size())
    }

    @Test
    fun likesHeaderOffersSubscriptionWithoutPremium() {
        server = AppHost.start()
        server.registerUser("anna", "Anna", 1, 30, 60.17, 24.94)
        server.registerUser("ben", "Ben", 0, 32, 60.18, 24.95)
        server.like("ben", "anna")
        val activity = AppHost.launch("anna").get()
        AppHost.closeBuyWall(activity)
        MatchJobsHost.skipGuides(activity)

        val matches = MatchJobsHost.openMatches(activity)
        val row = matches.requireView().findViewById<RecyclerView>(R.id.matches)
        // The header reads "1 likes", with the count followed by the word unchanged.
        AppHost.waitUntil { text(cell(row, 0), R.id.name_view) == "1 likes" }
        cell(row, 0).performClick()
        // The subscribe flow runs; billing answers unpaid, so the offer to see who likes you follows.
        AppHost.waitUntil { activity.supportFragmentManager.fragments.any { it is ConfirmDialogFragment } }
        MatchJobsHost.look(activity, "likes-subscribe-offer")
        assertNull(fragment(activity, "likers_fragment"))
        assertFalse(AppHost.app.shouldSkipSubscriptionCheck())
    }

    @Test
    fun chatSendsTextThroughTheServerToTheMatch() {
        val (activity, match, chat) = openChatWithBen()
        AppHost.waitUntil { messagesShown(chat) == listOf("Hi Anna") }

        // Because this send taps the button straight away, the very next line can check that the
        // input was cleared.
        send(chat, "Hello Ben")
        assertEquals("", chat.requireView().findViewById<EditText>(R.id.editText).text.toString())
        AppHost.awaitWork()
        // The chat list is newest first, so Anna's reply appears above Ben's opening message.
        AppHost.waitUntil { messagesShown(chat) == listOf("Hello Ben", "Hi Anna") }
        MatchJobsHost.look(activity, "chat")
        // The local row was swapped for the server's copy, and Ben's app reads the message.
        val own = rows(dao().observeMessages(match)).first { it.ownMessage }
        assertNotNull(own.remoteId)
        // The server lists messages oldest first, with ownMessage given from Ben's side: his "Hi
        // Anna" is true and Anna's "Hello Ben" is false.
        val benReads = MatchJobsHost.readAs(server, "ben", "profile/messages").map { it.str("message") to it.asJsonObject["ownMessage"].asBoolean }
        assertEquals(listOf("Hi Anna" to true, "Hello Ben" to false), benReads)

        // An empty message: the chat has no check of its own, it goes out as typed and the server keeps it.
        send(chat, "")
        AppHost.awaitWork()
        // Two of Anna's messages now have a server id: "Hello Ben" and the empty one.
        AppHost.waitUntil { rows(dao().observeMessages(match)).count { it.ownMessage && it.remoteId != null } == 2 }
        assertEquals("", MatchJobsHost.readAs(server, "ben", "profile/messages").last().str("message"))

        // The server is down for a while (503): the message stays queued and goes out once it is back.
        server.unavailable(true)
        send(chat, "Back soon")
        AppHost.waitUntil { WorkManager.getInstance(AppHost.app).getWorkInfosByTag("send_message").get().any { it.state == WorkInfo.State.ENQUEUED && it.runAttemptCount > 0 } }
        server.unavailable(false)
        // Moves the main looper's clock 31 s ahead, past the 30 s retry backoff.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        // the retry's 30 s backoff runs on the real clock as well, so the wait gives it room
        AppHost.awaitWork(seconds = 60)
        assertEquals("Back soon", MatchJobsHost.readAs(server, "ben", "profile/messages").last().str("message"))

        // A send that fails (Ben has since reported the match away on the server) drops the local row.
        assertEquals(200, MatchJobsHost.postAs(server, "ben", "profile/matches/$match/report", mapOf("report" to "spam")))
        send(chat, "Are you there?")
        AppHost.awaitWork()
        AppHost.waitUntil { rows(dao().observeMessages(match)).none { it.message == "Are you there?" } }
        // the list takes the dropped row in a moment later (read before that, its last cell never lays out)
        AppHost.waitUntil { chat.requireView().findViewById<RecyclerView>(R.id.messages_list).adapter!!.itemCount == 4 }
        assertEquals(listOf("Back soon", "", "Hello Ben", "Hi Anna"), messagesShown(chat))
        // After Ben's report, Anna has no matches left on the server.
        assertEquals(0, MatchJobsHost.readAs(server, "anna", "profile/matches").size())
    }

    @Test
    fun chatSendsAPhotoThroughTheAttachmentScreen() {
        fi.jalriria.localdating.ProfileJobs.forgetFileProviderRoots()
        val (activity, match, chat) = openChatWithBen()
        // The picked photo is a one-colour PNG in the app's files directory, handed to the chooser
        // result as a file Uri.
        val photo = File(AppHost.app.filesDir, "beach.png").apply {
            outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        AppHost.waitUntil { messagesShown(chat) == listOf("Hi Anna") }
        // Keeps the adapter of the chat's current view, so the test can later check that this
        // detached list was not updated.
        val leftList = chat.requireView().findViewById<RecyclerView>(R.id.messages_list).adapter!!
        chat.requireView().findViewById<EditText>(R.id.editText).setText("At the beach")
        chat.requireView().findViewById<View>(R.id.attachment).performClick()
        // The chooser opens; the user picks the photo.
        val started = shadowOf(activity).nextStartedActivityForResult
        // The attachment button starts a chooser for a result, and the shadow hands back the
        // chosen photo as if the user had picked it.
        assertEquals(Intent.ACTION_CHOOSER, started.intent.action)
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        AppHost.waitUntil { (fragment(activity, "image_composer_tag") as SendMessageFragment?)?.isResumed == true }
        val composer = fragment(activity, "image_composer_tag")!!.requireView()
        // Text typed in the chat before attaching carries over into the composer's message field.
        assertEquals("At the beach", composer.findViewById<EditText>(app.chat.R.id.message).text.toString())
        MatchJobsHost.look(activity, "send-photo")
        // The chat's view is destroyed while the composer is on top.
        AppHost.waitUntil { chat.view == null }
        composer.findViewById<ImageView>(app.chat.R.id.send).performClick()
        AppHost.waitUntil { fragment(activity, "image_composer_tag") == null && chat.isResumed }
        AppHost.awaitWork()
        // The chat came back with a new view; the list it left gets no more rows.
        AppHost.waitUntil { messagesShown(chat).size == 2 }
        // The new view shows 2 messages, while the old adapter still holds only the 1 it had.
        assertEquals(1, leftList.itemCount)

        val benReads = MatchJobsHost.readAs(server, "ben", "profile/messages").last()
        assertEquals("At the beach", benReads.str("message"))
        val photoId = benReads.str("photo")!!
        // Fetches the photo from the server over plain HTTP, off the main thread, and keeps the
        // status code and the body size.
        val served = AppHost.offMain { okhttp3.OkHttpClient().newCall(okhttp3.Request.Builder().url("${server.baseUrl}/photo/$photoId").build()).execute().use { it.code to it.body!!.bytes().size } }
        assertEquals(200, served.first)
        assertTrue(served.second > 0)
        val own = rows(dao().observeMessages(match)) { list -> list.any { it.ownMessage && it.remoteId != null } }.first { it.ownMessage }
        // Once synced, the local row's photoUri holds the server's photo id.
        assertEquals(photoId, own.photoUri)
    }

    @Test
    fun reportingTheMatchDeletesIt() {
        val (activity, match, chat) = openChatWithBen()
        // The report menu item appears only after the chat has loaded its match.
        AppHost.waitUntil { chat.match != null }
        val toolbar = activity.findViewById<Toolbar>(ViewIds.toolbar)
        AppHost.waitUntil { toolbar.menu.findItem(R.id.action_contact) != null }
        // The overflow's item, as the toolbar hands the user's tap to the activity and its fragments.
        toolbar.menu.performIdentifierAction(R.id.action_contact, 0)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        MatchJobsHost.look(activity, "report-match")
        // The report reason goes into the first EditText found anywhere in the dialog.
        editTexts(dialog.window!!.decorView).first().setText("Rude messages")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Reporting closes the chat, deletes the match locally and removes it from the server for
        // both users.
        AppHost.waitUntil { fragment(activity, "CONVERSATION_$match") == null }
        AppHost.waitUntil { AppHost.offMain { dao().getMatchById(match) } == null }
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
        // Waits until the nope on the guide card has been stored as a response, so the like card
        // is on top for the next tap.
        AppHost.waitUntil { AppHost.offMain { dao().getOfferById("NOPE_GUIDE")!!.response } != 0 }
        root.findViewById<ImageView>(ViewIds.likeButton).performClick()
        // Liking the guide card opens a new-match screen tagged with the guide id "LIKE_GUIDE".
        AppHost.waitUntil { fragment(activity, "match_fragment_LIKE_GUIDE")?.isResumed == true }
        AppHost.waitUntil { activity.findViewById<TextView>(ViewIds.reasonLabel).text == "Guide: Your match" }
        activity.findViewById<View>(ViewIds.openConversationButton).performClick()
        MatchJobsHost.waitOn(activity, "guide-open") { (fragment(activity, "CONVERSATION_LIKE_GUIDE") as ChatFragment?)?.isResumed == true }
        val chat = fragment(activity, "CONVERSATION_LIKE_GUIDE") as ChatFragment

        send(chat, "Hi there")
        // 3 rows: Anna's message and two scripted replies, newest first.
        AppHost.waitUntil { chat.requireView().findViewById<RecyclerView>(R.id.messages_list).adapter!!.itemCount == 3 }
        MatchJobsHost.look(activity, "guide-chat")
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
        // Carl is not matched with Anna, so his card is the one on offer.
        val (activity, match) = launchMatchedWithBen()

        // An offer: tap Carl's card on the stack.
        val stack = fragment(activity, "main_fragment") as OfferStackFragment
        val cards = stack.requireView().findViewById<RecyclerView>(ViewIds.cardStack)
        AppHost.waitUntil { stack.currentOffer?.name == "Carl" }
        // The card at the layout manager's top position is the one the user sees and taps.
        cell(cards, stack.stackLayoutManager.topPosition).performClick()
        MatchJobsHost.waitOn(activity, "profile-offer") { (fragment(activity, "profile-tag") as ProfileFragment?)?.isResumed == true }
        val offer = fragment(activity, "profile-tag")!!.requireView()
        MatchJobsHost.waitOn(activity, "profile-offer-name") { text(offer, R.id.profile_name) == "Carl, 31" }
        assertEquals("Climbs rocks", text(offer, R.id.profile_description))
        // The card's photo first, then the others.
        MatchJobsHost.waitOn(activity, "profile-offer-photos") { photoColours(offer) == listOf(Color.RED, Color.GREEN) }
        MatchJobsHost.look(activity, "profile-offer")
        activity.onBackPressed()
        AppHost.waitUntil { fragment(activity, "profile-tag") == null }

        // A match: the chat's toolbar title opens the profile.
        val conversations = MatchJobsHost.openMatches(activity).requireView().findViewById<RecyclerView>(R.id.conversations)
        cell(conversations, 0).performClick()
        AppHost.waitUntil { (fragment(activity, "CONVERSATION_$match") as ChatFragment?)?.isResumed == true }
        // In a chat, tapping the toolbar title opens the matched user's profile.
        toolbarTitle(activity, "Ben").performClick()
        AppHost.waitUntil { (fragment(activity, "profile-tag") as ProfileFragment?)?.isResumed == true }
        val profile = fragment(activity, "profile-tag")!!.requireView()
        AppHost.waitUntil { text(profile, R.id.profile_name) == "Ben, 32" }
        assertEquals("Sails on weekends", text(profile, R.id.profile_description))
        MatchJobsHost.waitOn(activity, "profile-match-photos") { photoColours(profile) == listOf(Color.BLUE) }
        MatchJobsHost.look(activity, "profile-match")
    }
}
