package app.dating.ui

/**
 * Exposes selection and enabled state for a UI element.
 */
interface StateHolder {
    val isSelected: Boolean
    val isEnabled: Boolean
}
