/*
 * Exposes whether the implementing object is currently selected and enabled.
 */
package app.dating.ui

interface StateHolder {
    fun isSelected(): Boolean
    fun isEnabled(): Boolean
}
