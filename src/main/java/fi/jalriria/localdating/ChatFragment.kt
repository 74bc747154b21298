/*
 * Shows one match's conversation and lets the user type, send or attach a photo, all keyed by the
 * match id stored in the fragment arguments. The view observes the DAO's message list for that id
 * and toggles between the list and an empty-state title. A background load marks the match opened,
 * fills `match`, and then sets up the toolbar and participant names on the main thread, or pops
 * the chat when no match exists. Sending stores the message locally and either hands its row id to
 * SendMessageWorker or, for the guide chat, inserts scripted replies. Guide progress is recorded
 * through MainApplication, and the report menu action deletes the match once the server accepts
 * the report.
 */
package fi.jalriria.localdating

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.dating.ui.Match
import app.dating.ui.Message
import app.dating.ui.ToolbarHost
import app.dating.ui.askConfirmation
import app.dating.ui.logAnalyticsEvent

import app.chat.MessageAdapter
import app.chat.Participant

import unnamed.runInBackground
import unnamed.runOnMain
import unnamed.withActivity

import java.util.Date

/**
 * Must be built through newInstance so that the match_id argument exists for matchId.
 */
class ChatFragment : ImagePickerFragment(), ToolbarHost {
    private var rootView: View? = null
    /**
     * Stays null until the background load in onCreateView finishes, and stays null if no match is
     * found; until then getDetails shows an empty title and the report action does nothing.
     */
    var match: Match? = null

    private val messageText get() = rootView?.findViewById<EditText>(R.id.editText)?.text.toString()
    /**
     * Read from the arguments on every access; the !! throws if the fragment was created without a
     * match_id.
     */
    private val matchId get() = arguments?.getString("match_id")!!

    fun sendMessage() {
        // The app context can be null once the fragment is detached; both guide checks below treat
        // a null app as unseen, so they still ask the activity to refresh its guide.
        val context = this@ChatFragment.context?.applicationContext as MainApplication?
        if (context == null || !context.hasSeenGuide(MainActivity.Guide.TYPE_MESSAGE_GUIDE)) {
            context?.markGuideSeen(MainActivity.Guide.TYPE_MESSAGE_GUIDE)
            (activity as MainActivity?)?.updateGuide()
        }
        if (context == null || !context.hasSeenGuide(MainActivity.Guide.SEND_MESSAGE_GUIDE)) {
            context?.markGuideSeen(MainActivity.Guide.SEND_MESSAGE_GUIDE)
            (activity as MainActivity?)?.updateGuide()
        }
        this@ChatFragment.context?.logAnalyticsEvent("send_message")
        // The text is captured before the field is cleared, because the background block runs
        // later and would otherwise read the emptied field.
        val messageText = messageText
        rootView?.findViewById<EditText>(R.id.editText)?.setText("")
        runInBackground {
            // Holds the DAO's insert result, or null when there is no app context.
            val messageId = context?.let { app ->
                Date().apply {
                    // Backdates the own message by two seconds so it sorts before the scripted
                    // replies stamped one and two seconds ahead: a send at time t gives t−2s for
                    // the own message and t+1s and t+2s for the tips.
                    time -= 2_000
                }.let { sentAt ->
                    app.datingDao?.insertMessage(
                        Message(
                            remoteId = null,
                            foreignMatchId = matchId,
                            message = messageText,
                            createdAt = sentAt,
                            ownMessage = true,
                            photoUri = null,
                            messageState = MessageStatus.SENDING.ordinal
                        )
                    )
                }
            }
            // The guide chat is recognised by its match id equalling the LIKE_GUIDE name.
            if (matchId != MainActivity.Guide.LIKE_GUIDE.name) {
                // The !! throws if the insert was skipped because the app context was null.
                SendMessageWorker.enqueue(messageId!!)
            } else {
                // The guide chat is not sent anywhere; it answers with scripted tips instead.
                context?.datingDao?.insertMessage(
                    Message(
                        remoteId = null,
                        foreignMatchId = matchId,
                        message = "If you have chosen your words right, your match will write you back.",
                        createdAt = Date().apply {
                            time += 1_000
                        },
                        ownMessage = false,
                        photoUri = null,
                        messageState = MessageStatus.SENDING.ordinal
                    )
                )
                context?.datingDao?.insertMessage(
                    Message(
                        remoteId = null,
                        foreignMatchId = matchId,
                        message = "Especially women tend to receive a lot of messages - to stand out, use your imagination and grab their attention with an interesting message.",
                        createdAt = Date().apply {
                            time += 2_000
                        },
                        ownMessage = false,
                        photoUri = null,
                        messageState = MessageStatus.SENDING.ordinal
                    )
                )
                (this@ChatFragment.context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?)?.apply {
                    // With nothing focused, a throwaway View supplies the window token.
                    hideSoftInputFromWindow(
                        (activity?.currentFocus ?: View(this@ChatFragment.context)).windowToken,
                        0
                    )
                }
            }
        }
    }

    /**
     * Opens the match's profile as a MATCH profile.
     */
    override fun hideToolbar() {
        (activity as MainActivity?)?.apply {
            showProfile(matchId, ProfileFragment.Companion.ProfileType.MATCH)
        }
    }

    /**
     * The avatar is turned into a full URL by MainApplication.buildPhotoUrl and is null while the
     * match or its photo is missing.
     */
    override fun getDetails(): ToolbarHost.ToolbarDetails {
        return ToolbarHost.ToolbarDetails(
            title = match?.name ?: "",
            avatarUri = match?.photoUri?.let {
                (context?.applicationContext as MainApplication).buildPhotoUrl(it)
            },
            isVisible = true,
            false
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this the fragment's onCreateOptionsMenu is not called.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.menu_chat, menu)
        // The chat menu carries a boost item that this screen never shows.
        menu.findItem(R.id.boost_menu_item).isVisible = false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = LayoutInflater.from(requireContext()).inflate(R.layout.chat, container, false)
        rootView = view
        // A Handler made with no looper argument binds to the current thread's looper, here the
        // main thread running onCreateView.
        val handler = Handler()
        // Runs after 250 ms rather than straight away, then focuses the input field and asks for
        // the soft keyboard.
        handler.postDelayed({
            view.findViewById<View>(R.id.editText).requestFocus()
            (context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?)?.apply {
                toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0)
            }
        }, 250)
        val matchId = matchId
        val recyclerView = view.findViewById<RecyclerView>(R.id.messages_list)
        // With reverseLayout set to true, the adapter's first item sits at the bottom and the list
        // fills upward.
        recyclerView.layoutManager = LinearLayoutManager(
            context,
            RecyclerView.VERTICAL,
            true
        )
        // Maps a message to the full URL of its photo, or null when it has none.
        val adapter = MessageAdapter {
            it.photoUri?.let { photoUri ->
                (context?.applicationContext as MainApplication).buildPhotoUrl(photoUri)
            }
        }
        recyclerView.adapter = adapter
        val context = this@ChatFragment.context?.applicationContext as MainApplication?
        if (context != null) {
            // Opening a chat after the matches guide was seen also counts the open-match guide as
            // seen.
            if (context.hasSeenGuide(MainActivity.Guide.MATCHES_GUIDE)) {
                context.markGuideSeen(MainActivity.Guide.OPEN_MATCH_GUIDE)
            }
        }
        val datingDao = context?.datingDao
        runInBackground {
            val match = datingDao?.getMatchById(matchId)
            if (match != null) {
                // The match is written only when its state changes, so reopening an already opened
                // chat causes no database update.
                if (match.matchState != ViewState.OPENED.ordinal) {
                    match.matchState = ViewState.OPENED.ordinal
                    datingDao?.updateMatch(match)
                }
                runOnMain {
                    // The toolbar is configured only while this chat is resumed, so a chat covered
                    // by another screen leaves that screen's toolbar alone.
                    if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                        (activity as MainActivity?)?.configureToolbar(this@ChatFragment)
                    }
                    // Own messages are keyed -1, the match's messages 1
                    adapter.participants =
                        mapOf(
                            -1L to object : Participant {
                                override val name = this@ChatFragment.getString(R.string.you)
                                override val id = -1L
                            },
                            1L to object : Participant {
                                override val name = match.name
                                override val id = 1L
                            }
                        )
                    // Uses the own-message key, -1, as the selected participant.
                    adapter.selectedId = -1L
                }
            } else {
                runOnMain {
                    // Only a chat still shown pops itself; under another screen the pop would
                    // take that screen instead.
                    if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                        (activity as MainActivity?)?.supportFragmentManager?.popBackStackImmediate()
                    }
                }
            }
            // Set from the background thread, and set to null when no match was found.
            this@ChatFragment.match = match
        }
        // Observing with the view as owner keeps the list live while this view exists, so a view
        // recreated from the back stack is the only one updated.
        datingDao?.observeMessages(matchId)?.observe(viewLifecycleOwner, Observer<List<Message>> {
            adapter.messages = it
            // A null list counts as empty, which shows the empty-state title and hides the list.
            val hasMessages = it?.isNotEmpty() == true
            view.findViewById<TextView>(R.id.title).visibility =
                if (hasMessages) View.GONE else View.VISIBLE
            view.findViewById<RecyclerView>(R.id.messages_list).visibility =
                if (hasMessages) View.VISIBLE else View.GONE
        })
        // A NOT_SEEN message bound to a row is marked SEEN in the background; the resulting update
        // re-fires the observer, but the message is then SEEN, so it is not updated again.
        adapter.actionListener = { _, bindItem, type ->
            if (type == MessageAdapter.ActionType.BIND && bindItem is Message && bindItem.messageState == MessageStatus.NOT_SEEN.ordinal) {
                runInBackground {
                    if (datingDao != null) {
                        bindItem.messageState = MessageStatus.SEEN.ordinal
                        datingDao.updateMessage(bindItem)
                    }
                }
            }
        }
        view.findViewById<View>(R.id.sendMessage).setOnClickListener {
            sendMessage()
        }
        view.findViewById<EditText>(R.id.editText).setOnEditorActionListener { _, id, event ->
            when (id) {
                // Only the IME send action is consumed; returning false for the others leaves them
                // to the default handling.
                EditorInfo.IME_ACTION_SEND -> {
                    sendMessage()
                    true
                }
                else -> {
                    false
                }
            }
        }
        // Marks the type-message guide as seen once no key has arrived for 500 ms.
        val onIdle = Runnable {
            if (context == null || !context.hasSeenGuide(MainActivity.Guide.TYPE_MESSAGE_GUIDE)) {
                context?.markGuideSeen(MainActivity.Guide.TYPE_MESSAGE_GUIDE)
                (activity as MainActivity?)?.updateGuide()
            }
        }
        // Each key press removes the pending onIdle and posts it again, so the 500 ms delay
        // restarts on every key; once the guide is seen nothing is scheduled.
        view.findViewById<EditText>(R.id.editText).setOnKeyListener { _, _, _ ->
            if (context == null || !context.hasSeenGuide(MainActivity.Guide.TYPE_MESSAGE_GUIDE)) {
                handler.removeCallbacks(onIdle)
                handler.postDelayed(onIdle, 500)
            }
            // Returning false lets the key still reach the EditText.
            false
        }
        view.findViewById<View>(R.id.attachment).setOnClickListener {
            // The same request code is matched in onImageReady.
            pickImage(9390)
        }
        return view
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_contact -> {
                AppLog.logDebug("LocalDating", "onOptionsItemSelected report")
                val match = match
                context?.let { context ->
                    val datingService = context.applicationContext as MainApplication
                    if (match != null) {
                        // The toast appears as soon as the user confirms, before the report
                        // request has even been made.
                        askConfirmation(
                            context,
                            allowCancel = true,
                            withEmail = true,
                            title = R.string.title_report_error,
                            content = R.string.message_report_details,
                            onConfirmed = { report ->
                                Toast.makeText(
                                    context,
                                    R.string.report_sent,
                                    Toast.LENGTH_LONG
                                ).show()
                                runInBackground {
                                    // execute() blocks, so it runs inside runInBackground; an
                                    // unsuccessful response leaves the match stored and the chat
                                    // open.
                                    val response = datingService.datingService.reportMatch(
                                        match.id,
                                        report
                                    ).execute()
                                    if (response.isSuccessful) {
                                        // The local match is deleted only after the server accepts
                                        // the report, and the chat pops only if it is still
                                        // resumed.
                                        datingService.datingDao.deleteMatch(match)
                                        runOnMain {
                                            if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                                                (activity as MainActivity?)?.supportFragmentManager?.popBackStackImmediate()
                                            }
                                        }
                                    }
                                }
                            }
                        )
                    }
                }
                true
            }
            else -> {
                return super.onOptionsItemSelected(item)
            }
        }
    }

    /**
     * A cancelled pick gives a null uri and is ignored; otherwise the current draft text and the
     * picked image's uri go to the activity's send-message screen.
     */
    override fun onImageReady(uri: Uri?, requestCode: Int) {
        if (requestCode == 9390 && uri != null) {
            (activity as MainActivity?)?.let { mainActivity ->
                mainActivity.withActivity {
                    mainActivity.showSendMessage(matchId, messageText, uri.toString())
                }
            }
        }
    }

    companion object {
        /**
         * Stores the match id under match_id, the key that matchId reads back.
         */
        fun newInstance(matchId: String): ChatFragment {
            return ChatFragment().apply {
                arguments = Bundle().apply {
                    putString("match_id", matchId)
                }
            }
        }
    }
}
