/*
 * Pairs a match with its latest message and unread count, exposing photo, text and count as
 * shorthand getters.
 */
package app.dating.ui

data class Conversation(
    val match: Match,
    val latestMessage: Message,
    val unreadMessages: Int
) {
    val photoUri: String get() = match.photoUri
    val latestMessageText: String? get() = latestMessage.message
    val unread: Int get() = unreadMessages
}
