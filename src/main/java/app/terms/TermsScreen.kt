package app.terms

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import app.dating.ui.logAnalyticsEvent
import fi.jalriria.localdating.UserDetails
import resources.LayoutIds
import resources.ViewIds

/**
 * Last wizard page: accepting the terms stores true under [acceptKey] and finishes the wizard.
 * [name] names the page in analytics.
 */
class TermsScreen(private val userDetails: UserDetails, private val name: String, private val acceptKey: String) :
    BaseScreen() {

    override val layoutId: Int = LayoutIds.termsScreen

    // Accepting the terms is not a profile setting the server keeps.
    override fun affectsSettings(): Boolean = false

    override fun createView(container: ViewGroup): View? {
        val result = super.createView(container)
        // Wired after super.createView, which has set rootView by then.
        rootView?.findViewById<Button>(ViewIds.closeButton)?.setOnClickListener {
            // Stored before dismiss, so hasStoredValue is already true when the wizard moves on.
            userDetails.putBoolean(acceptKey, true)
            dismiss()
        }
        return result
    }

    override fun hasStoredValue(): Boolean = userDetails.getBoolean(acceptKey)

    override fun logVisibility() {
        super.logVisibility()
        // For example, the name "terms" logs the event "wizard_terms".
        rootView?.context?.logAnalyticsEvent("wizard_$name")
    }
}
