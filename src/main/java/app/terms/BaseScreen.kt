package app.terms

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import fi.jalriria.localdating.AppLog
import fi.jalriria.localdating.BaseDatingApplication

/**
 * A page of the profile wizard: inflates [layoutId], keeps the view in [rootView] and tells its
 * [DismissListener] when the user is done with it. The view's tag is the page itself, which the
 * wizard's pager adapter matches views to pages by.
 */
abstract class BaseScreen {

    abstract val layoutId: Int

    var rootView: View? = null
        /**
         * Only createView assigns it, so it stays null until the page is inflated.
         */
        private set

    private var listener: DismissListener? = null

    fun setListener(listener: DismissListener) {
        this.listener = listener
    }

    open fun createView(container: ViewGroup): View? {
        val view = LayoutInflater.from(container.context).inflate(layoutId, container, false)
        // The tag is set before the view is returned, so the adapter can find the page from its
        // view.
        view.tag = this
        rootView = view
        return view
    }

    /**
     * True when the page shows a value that differs from the stored one.
     */
    abstract fun affectsSettings(): Boolean

    /**
     * Marks the profile as changed (MainActivity then sends the update); subclasses store their
     * value after calling this.
     */
    open fun notifySettingsChanged(): Boolean {
        // Before createView this marks nothing but still returns true.
        val application = rootView?.context?.applicationContext as BaseDatingApplication?
        application?.userDetails?.putBoolean("user_settings_changed", true)
        return true
    }

    /**
     * By default a page counts as stored exactly when it has valid candidates, which is false in
     * this base class.
     */
    open fun hasStoredValue(): Boolean = hasValidCandidates()

    open fun hasValidCandidates(): Boolean = false

    open fun dismiss() {
        // With no listener set, dismissing does nothing.
        listener?.onDismiss()
    }

    /**
     * Pages that take typed input return true, so the wizard shows the keyboard for them.
     */
    open fun isCancellable(): Boolean = false

    /**
     * Called when the page stops being the shown one.
     */
    open fun onDetach() {
    }

    open fun logVisibility() {
        AppLog.logDebug("LocalDating", "showing page ${javaClass.simpleName}")
    }
}
