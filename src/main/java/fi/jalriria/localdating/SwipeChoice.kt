/*
 * Lists the possible outcomes of a swipe, with NONE meaning no choice.
 */
package fi.jalriria.localdating

enum class SwipeChoice {
    NONE,
    LIKE,
    NOPE,
    SUPER_LIKE
}
