/*
 * Three view states; their ordinals follow the declared order, NOT_SEEN through OPENED.
 */
package fi.jalriria.localdating

enum class ViewState {
    NOT_SEEN, SEEN, OPENED
}
