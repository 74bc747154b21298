package app.chat

/**
 * id is matched to pick the sender's name color in the adapter.
 */
interface Participant {
    /**
     * Get unique identifier.
     */
    val id: Long

    /**
     * Get name.
     */
    val name: String
}
