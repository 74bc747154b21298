package app.chat

import java.util.Date

/**
 * id is also the key looked up in the adapter's participants map.
 */
interface ChatMessage {

    /**
     * Get unique identifier.
     */
    val id: Long

    /**
     * Get sender name.
     */
    val senderName: String

    /**
     * Get message.
     */
    val message: String

    /**
     * Get create date.
     */
    val createdAt: Date
}
