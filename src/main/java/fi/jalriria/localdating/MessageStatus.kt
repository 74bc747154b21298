/*
 * Four status values; their ordinals follow the declared order, SENDING through SEEN.
 */
package fi.jalriria.localdating

enum class MessageStatus {
    SENDING, SENT, NOT_SEEN, SEEN
}
