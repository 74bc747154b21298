package app.dating.ui

/**
 * Implemented by screens that own a toolbar, which describe what it shows through details.
 */
interface ToolbarHost {
    fun hideToolbar()
    fun getDetails(): ToolbarDetails

    /**
     * Details about the toolbar
     *
     * @param title Title shown in the toolbar
     * @param avatarUri Avatar URI, or null for none
     * @param isVisible True if the toolbar should be visible and false otherwise
     * @param isAds Show or hide advertisements
     */
    data class ToolbarDetails(
        val title: String,
        val avatarUri: String?,
        val isVisible: Boolean,
        val isAds: Boolean
    )
}
