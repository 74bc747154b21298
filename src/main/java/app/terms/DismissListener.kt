package app.terms

/**
 * Told when a wizard page is done, so the wizard can move on.
 */
interface DismissListener {
    /**
     * Called from BaseScreen.dismiss, once for each call.
     */
    fun onDismiss()
}
