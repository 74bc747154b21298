package app.dating.ui

/**
 * Implemented by screens that own a toolbar, which describe what it shows through details.
 */
interface ToolbarHost {
    fun hideToolbar()
    val details: ToolbarDetails

    /**
     * Details about the toolbar
     *
     * @param title Title shown in the toolbar
     * @param avatarUri Avatar URI, or null for none
     * @param visible True if the toolbar should be visible and false otherwise
     * @param ads Show or hide advertisements
     */
    data class ToolbarDetails(
        val title: String,
        val avatarUri: String?,
        val visible: Boolean,
        val ads: Boolean
    )
}
