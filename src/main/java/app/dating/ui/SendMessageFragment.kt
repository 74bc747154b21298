/*
 * Sends a chat message for one match. newInstance stores the match id, text and image URI as
 * arguments. sendMessage saves the message locally in the SENDING state, hands its id to
 * SendMessageWorker and then pops the activity's back stack.
 */
package app.dating.ui

import android.os.Bundle
import app.chat.BaseMessageFragment
import fi.jalriria.localdating.AppLog
import fi.jalriria.localdating.BaseDatingApplication
import fi.jalriria.localdating.MainActivity
import fi.jalriria.localdating.MessageStatus
import fi.jalriria.localdating.SendMessageWorker
import java.util.Date
import unnamed.runTask

class SendMessageFragment : BaseMessageFragment() {

    companion object {
        fun newInstance(matchId: String, text: String, imageUri: String): SendMessageFragment {
            val fragment = SendMessageFragment()
            fragment.arguments = Bundle().apply {
                putString("match_id", matchId)
                putString("text", text)
                putString("image_uri", imageUri)
            }
            return fragment
        }
    }

    override fun sendMessage(imageUri: String, message: String) {
        // Throws unless the fragment was created with a match_id argument, as newInstance does.
        val matchId = arguments!!.getString("match_id")!!
        AppLog.logDebug("LocalDating", "sending message with image $imageUri and message $message")
        runTask {
            val app = context?.applicationContext as BaseDatingApplication?
            app?.let {
                val dao = app.datingDao
                dao?.let {
                    // The insert must come first because the worker is given the id it returns.
                    // The state is stored as an enum ordinal, so reordering MessageStatus changes
                    // the meaning of saved rows.
                    val messageId = dao.insertMessage(Message(null,
                            foreignMatchId = matchId,
                            message = message,
                            createdAt = Date(),
                            ownMessage = true,
                            photoUri = imageUri,
                            messageState = MessageStatus.SENDING.ordinal))
                    SendMessageWorker.enqueue(messageId)
                }
            }
            // Runs even when the application or its dao is missing, so the screen closes whether
            // or not a message was saved.
            runTask {
                (activity as MainActivity?)?.let { activity ->
                    activity.supportFragmentManager?.popBackStack()
                }
            }
        }
    }
}
