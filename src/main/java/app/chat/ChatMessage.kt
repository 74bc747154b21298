package app.chat

import java.util.Date

/**
 * senderId is also the key looked up in the adapter's participants map.
 */
interface ChatMessage {

    /**
     * Get the participant key.
     */
    val senderId: Long

    /**
     * Get message.
     */
    val message: String?

    /**
     * Get the photo, or null for a text-only message.
     */
    val photoUri: String?

    /**
     * Get create date.
     */
    val createdAt: Date
}
