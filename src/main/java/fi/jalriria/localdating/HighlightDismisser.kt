package fi.jalriria.localdating

object HighlightDismisser : (MainActivity.HighlightOnGlobalLayoutListener) -> Boolean {
    /**
     * Always reports true after detaching, so the caller treats the highlight as handled.
     */
    fun dismissHighlight(listener: MainActivity.HighlightOnGlobalLayoutListener): Boolean {
        listener.detach()
        return true
    }

    override fun invoke(listener: MainActivity.HighlightOnGlobalLayoutListener): Boolean {
        listener.detach()
        return true
    }
}
