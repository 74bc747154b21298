/*
 * Runs the wizard page for the profile description. It reads the text live from the field, fills
 * the field from the stored value when the view is built, and writes the text back on dismiss when
 * it differs from what is stored.
 */
package terms

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import app.terms.BaseScreen
import fi.jalriria.localdating.UserDetails
import resources.LayoutIds
import resources.ViewIds

/**
 * Wizard page for the free-text profile description, stored as a string under [key]; it may be
 * left empty.
 */
class DescriptionItem(private val userDetails: UserDetails, private val key: String) : BaseScreen() {

    override val layoutId: Int = LayoutIds.descriptionItem

    /**
     * Gives an empty string once the view is gone.
     */
    private val enteredDescription: String
        get() = rootView?.findViewById<EditText>(ViewIds.editText)?.text?.toString() ?: ""

    override fun affectsSettings(): Boolean {
        // A missing key always counts as a change, so leaving the page without typing still stores
        // an empty string.
        return !userDetails.hasKey(key) || userDetails.getString(key) != enteredDescription
    }

    override fun createView(container: ViewGroup): View? {
        val result = super.createView(container)
        rootView?.apply {
            // An unset description shows as an empty field.
            findViewById<EditText>(ViewIds.editText).setText(userDetails.getString(key) ?: "")
            findViewById<Button>(ViewIds.closeButton).setOnClickListener {
                dismiss()
            }
        }
        return result
    }

    override fun hasStoredValue(): Boolean = userDetails.hasKey(key)

    override fun isCancellable(): Boolean = true

    override fun dismiss() {
        if (affectsSettings()) {
            notifySettingsChanged()
        }
        super.dismiss()
    }

    override fun notifySettingsChanged(): Boolean {
        super.notifySettingsChanged()
        userDetails.putString(key, enteredDescription)
        return true
    }
}
