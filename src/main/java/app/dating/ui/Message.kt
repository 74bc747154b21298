/*
 * Chat message model that adapts a stored conversation entry to ChatMessage and can post a system
 * notification for itself. Status and fetch type are stored as enum ordinals, not enums.
 * showNotification loads the match from datingDao and builds the title and body from remote-config
 * format strings, falling back to local text. It posts under an id taken from localId, so it needs
 * a message whose localId is set. equals, hashCode and toString all cover the same nine
 * constructor fields.
 */
package app.dating.ui

import androidx.core.app.NotificationManagerCompat
import app.chat.ChatMessage
import fi.jalriria.localdating.FetchType
import fi.jalriria.localdating.MainApplication
import fi.jalriria.localdating.MessageStatus
import resources.StringIds
import java.util.Date

class Message(
    var remoteId: String? = null,
    val foreignMatchId: String,
    override val message: String?,
    override val createdAt: Date,
    val ownMessage: Boolean,
    override var photoUri: String? = null, var messageState: Int = MessageStatus.NOT_SEEN.ordinal,
    var messageFetchType: Int = FetchType.IN_ORDER.ordinal, var localId: Long? = null
) : ChatMessage {
    /**
     * Only tells the two sides apart: -1 for own messages, 1 for the other person, never a real
     * user id.
     */
    override val senderId: Long
        get() = if (ownMessage) -1 else 1
    /**
     * Throws NullPointerException while localId is null.
     */
    val localIdValue: Long
        get() = localId!!

    fun showNotification(mainApplication: MainApplication) {
        // Runs the DAO lookup on the calling thread and throws if no match has foreignMatchId.
        val match = mainApplication.datingDao.getMatchById(foreignMatchId)!!
        // Long to Int keeps only the low 32 bits; the same id goes to the reply action and to
        // notifyNonInstant.
        val id = localIdValue.toInt()

        // The remote string is a format with the match name as its one argument, so "%s wrote"
        // becomes the name plus " wrote"; with no remote value the bare name is used.
        val title = mainApplication.getRemoteConfigString("message_notification_title")?.let {
            String.format(it, match.name)
        } ?: match.name

        // Non-empty text goes through message_notification_message or is shown raw; null or empty
        // text, as on a photo message, uses photo_notification_message with the match name, else
        // the sentAPhoto string.
        val description = message?.takeIf { it.isNotEmpty() }?.let { msg ->
            mainApplication.getRemoteConfigString("message_notification_message")?.let {
                String.format(it, msg)
            } ?: msg
        } ?: (mainApplication.getRemoteConfigString("photo_notification_message")?.let {
            String.format(it, match.name)
        } ?: mainApplication.getString(StringIds.sentAPhoto))

        val builder = mainApplication.buildNotification(
            title, description,
            mainApplication.createNotificationPendingIntent(match.id)
        )

        val notification = builder.addMatchMessageAction(
            mainApplication,
            match.id,
            id
        )
        NotificationManagerCompat.from(mainApplication).notifyNonInstant(
            mainApplication,
            id,
            notification.build()
        )
    }

    /**
     * Several compared fields are var, so the hash changes when they do; a Message must not be
     * changed while it is a key in a hash-based collection.
     */
    override fun equals(other: Any?): Boolean {
        return when {
            this === other -> true
            other !is Message -> false
            remoteId != other.remoteId -> false
            foreignMatchId != other.foreignMatchId -> false
            message != other.message -> false
            createdAt != other.createdAt -> false
            ownMessage != other.ownMessage -> false
            photoUri != other.photoUri -> false
            messageState != other.messageState -> false
            messageFetchType != other.messageFetchType -> false
            localId != other.localId -> false

            else -> true
        }
    }

    override fun hashCode(): Int {
        // Kotlin's nullable hashCode gives 0 for null fields, ownMessage adds 1 or 0, and the two
        // Int fields are added directly, matching the fields equals compares.
        var result = remoteId.hashCode()
        result = 31 * result + foreignMatchId.hashCode()
        result = 31 * result + message.hashCode()
        result = 31 * result + createdAt.hashCode()
        result = 31 * result + (if (ownMessage) 1 else 0)
        result = 31 * result + photoUri.hashCode()
        result = 31 * result + messageState
        result = 31 * result + messageFetchType
        result = 31 * result + localId.hashCode()
        return result
    }

    override fun toString(): String {
        return "Message(" +
                "remoteId=$remoteId, " +
                "foreignMatchId=$foreignMatchId, " +
                "message=$message, " +
                "createdAt=$createdAt, " +
                "ownMessage=$ownMessage, " +
                "photoUri=$photoUri, " +
                "messageState=$messageState, " +
                "messageFetchType=$messageFetchType, " +
                "localId=$localId" +
                ")"
    }
}
