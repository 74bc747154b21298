/*
 * Handles Firebase push messages and token refreshes. Each push carries a "type" key and a "data"
 * key, where "data" holds Base64 zlib-compressed JSON. The payload is decompressed, parsed with
 * Gson according to its type, written through the DAO or the worker save helpers, and for offers
 * and likes a notification is posted. When the token changes, it is saved in userDetails, and
 * registration work is queued only once an access token exists.
 */
package fi.jalriria.localdating

import android.util.Base64
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import app.dating.ui.Offer
import app.dating.ui.notifyNonInstant
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.util.zip.Inflater
import kotlin.jvm.internal.Ref

class MessagingService : FirebaseMessagingService() {

    companion object {
        private const val TAG = "LocalDating"
    }

    /**
     * Returns the UTF-8 text of a Base64 string that carries a zlib stream with its header. Bad
     * Base64 or bad zlib data throws instead of returning.
     */
    fun decompress(string: String): String {
        val inflater = Inflater()
        try {
            inflater.setInput(Base64.decode(string, Base64.DEFAULT))
            val bOut = ByteArrayOutputStream()
            val buffer = ByteArray(2048)
            // Inflates 2048 bytes at a time until the stream reports its end, so any output length
            // works.
            while (!inflater.finished()) {
                val count = inflater.inflate(buffer)
                // Nothing inflated and all input used: the stream was cut short and would never end.
                if (count == 0 && inflater.needsInput()) throw EOFException("Unexpected end of ZLIB input stream")
                bOut.write(buffer, 0, count)
            }
            return String(bOut.toByteArray(), Charsets.UTF_8)
        } finally {
            // Frees the Inflater's native memory on both success and failure.
            inflater.end()
        }
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        val app = applicationContext as MainApplication
        AppLog.logDebug(TAG, "received message")
        val data = remoteMessage.data
        data?.let {
            val type = it["type"]
            // The payload is parsed only when both "type" and "data" are present. Otherwise every
            // entry is just logged below.
            type?.also { nonNullType ->
                AppLog.logDebug(TAG, "got message with type $nonNullType")
                val compressedData = it["data"]
                compressedData?.also { nonNullCompressedData ->
                    AppLog.logDebug(TAG, "got message with compressed data $nonNullCompressedData")
                    val decompressed = decompress(nonNullCompressedData)
                    AppLog.logDebug(TAG, "decompressed to $decompressed")
                    when (nonNullType) {
                        "offer" -> {
                            // The list token keeps the element type, which generic erasure would
                            // otherwise lose.
                            val offers = MainApplication.gson.fromJson<List<OfferResponse>>(decompressed, OfferListTypeToken().type)
                            // OfferCapture writes each offer the DAO hands it into this ref, so
                            // the ref ends up holding the last one given, or stays null if none is
                            // given.
                            val pendingOfferCapture = Ref.ObjectRef<Offer>()
                            app.datingDao.insertOffers(offers.map { it.toOffer() }, OfferCapture(pendingOfferCapture))
                            // The notification text is built from all pending offers read back
                            // from the DAO, not just this batch.
                            val pendingOffers = app.datingDao.getPendingOffers()
                            // Three or more pending offers name the first three in the title. For
                            // example, four pending offers give a title naming offers 0 to 2 and
                            // the generic message. A remote config format string takes priority
                            // over the resource.
                            val title = if (pendingOffers.size > 2) {
                                app.getRemoteConfigString("multiple_offers_notification_title")
                                        ?.let { item -> String.format(item, pendingOffers[0].name, pendingOffers[1].name, pendingOffers[2].name) }
                                        ?: app.resources.getString(R.string.notification_new_offers_title, pendingOffers[0].name, pendingOffers[1].name, pendingOffers[2].name)
                            } else {
                                app.getRemoteConfigString("new_offers_notification_title")
                                        ?: app.resources.getString(R.string.you_have_got_new_offers)
                            }
                            // Six or more pending offers name the fourth to sixth in the message,
                            // so the title and message never repeat a name.
                            val message = if (pendingOffers.size > 5) {
                                app.getRemoteConfigString("multiple_offers_notification_message")
                                        ?.let { item -> String.format(item, pendingOffers[3].name, pendingOffers[4].name, pendingOffers[5].name) }
                                        ?: app.resources.getString(R.string.notification_new_offers_message, pendingOffers[3].name, pendingOffers[4].name, pendingOffers[5].name)
                            } else {
                                app.getRemoteConfigString("new_offers_notification_message")
                                        ?: app.resources.getString(R.string.create_new_connections_now)
                            }
                            // The notification id comes from the captured offer's hashCode.
                            NotificationManagerCompat
                                    .from(app)
                                    .notifyNonInstant(
                                            app,
                                            // fixed id when no offer was handed to the callback
                                            pendingOfferCapture.element?.hashCode() ?: 7390,
                                            app.buildNotification(
                                                    title,
                                                    message,
                                                    app.createDefaultPendingIntent()).build())
                        }
                        "match" -> {
                            // A match push holds a single object, which is wrapped in a list for
                            // the shared save helper and marked OUT_OF_ORDER.
                            val matches = listOf(MainApplication.gson.fromJson<MatchResponse>(decompressed, MatchTypeToken().type))
                            LoadMatchesWorker.saveMatches(app, matches, FetchType.OUT_OF_ORDER)
                        }
                        "message" -> {
                            // Same as for matches: one message is saved as an OUT_OF_ORDER list.
                            val messages = listOf(MainApplication.gson.fromJson<MessageResponse>(decompressed, MessageTypeToken().type))
                            LoadMessagesWorker.saveMessages(app, messages, FetchType.OUT_OF_ORDER)
                        }
                        "like" -> {
                            // A like is stored as a liker built from the liker's offer.
                            val like = MainApplication.gson.fromJson<OfferResponse>(decompressed, OfferTypeToken().type).toLiker()
                            // The like's hashCode is the notification id. Both texts prefer a
                            // remote config format string filled with the liker's name.
                            app.datingDao.insertLikers(listOf(like))
                            NotificationManagerCompat
                                    .from(app)
                                    .notifyNonInstant(
                                            app,
                                            like.hashCode(),
                                            app.buildNotification(app.getRemoteConfigString("liker_notification_title")
                                                    ?.let { item -> String.format(item, like.name) } ?: app.resources.getString(
                                                    R.string.s_likes_you,
                                                    like.name),
                                                    app.getRemoteConfigString("liker_notification_message")
                                                            ?.let { item -> String.format(item, like.name) } ?: app.resources.getString(
                                                            R.string.chat_with_s_now,
                                                            like.name),
                                                    app.createMainPendingIntent()).build())
                        }
                        else -> {
                            // Unknown types are logged and dropped.
                            AppLog.logDebug(TAG, "$nonNullType not yet handled, received $decompressed")
                        }
                    }
                }
            }
            // Every key and value is logged whatever the type, even when nothing was parsed.
            data.forEach { entry ->
                AppLog.logDebug(TAG, "${entry.key}: ${entry.value}")
            }
        }
    }

    override fun onNewToken(token: String) {
        AppLog.logDebug(TAG, "new token set")
        super.onNewToken(token)
        val userDetails = (applicationContext as MainApplication).userDetails
        userDetails.putString("messaging_token", token)
        // Without an access token, the new token is only stored.
        if (userDetails.hasKey("access_token")) {
            RegisterMessagingTokenWorker.enqueue()
        }
    }
}
