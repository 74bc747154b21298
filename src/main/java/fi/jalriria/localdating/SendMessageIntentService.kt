/*
 * Handles a text reply typed into a notification. `onHandleIntent` reads the reply from the
 * `RemoteInput` results and stores it as a new outgoing message with SENDING status. It queues
 * `SendMessageWorker` with the inserted row id and then cancels the notification. `createIntent`
 * builds the intent carrying the match id and notification id extras that the handler reads back.
 */
package fi.jalriria.localdating

import android.app.IntentService
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.RemoteInput
import app.dating.ui.Message
import java.util.Date

class SendMessageIntentService : IntentService("send_message_intent_service") {
    override fun onHandleIntent(intent: Intent?) {
        val app = applicationContext as MainApplication
        val dao = app.datingDao
        RemoteInput.getResultsFromIntent(intent)?.also { bundle ->
            val matchId = intent?.getStringExtra("match_id")!!
            // -1 is used when no notification id extra is present.
            val id = intent.getIntExtra("notification_id", -1)
            // Null reply text becomes an empty string, which is only logged and leaves the
            // notification shown.
            val message = bundle.getCharSequence("reply_text")?.toString() ?: ""

            if (message.isNotEmpty()) {
                AppLog.logDebug("LocalDating", "messaging $matchId with message $message")
                val messageId = dao.insertMessage(
                    Message(
                        null,
                        matchId,
                        message,
                        Date(),
                        true,
                        null,
                        MessageStatus.SENDING.ordinal
                    )
                )
                // The worker receives the row id returned by `insertMessage` and uses it to find
                // the stored message.
                SendMessageWorker.enqueue(messageId)
                // The notification is cancelled only after the message has been stored and queued.
                NotificationManagerCompat.from(this).cancel(id)
            } else {
                AppLog.logDebug("LocalDating", "empty message..")
            }
        } ?: run {
            AppLog.logDebug("LocalDating", "no remote input")
        }
    }

    companion object IntentFactory {
        fun createIntent(context: Context, matchId: String, notificationId: Int): Intent =
            Intent(context, SendMessageIntentService::class.java).also {
                it.putExtra("match_id", matchId)
                it.putExtra("notification_id", notificationId)
                it.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            }
    }
}
