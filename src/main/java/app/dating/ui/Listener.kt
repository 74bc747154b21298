/*
 * Declares one callback, onAction, taking no arguments and returning nothing.
 */
package app.dating.ui

interface Listener {
    fun onAction()
}
