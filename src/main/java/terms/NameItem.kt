/*
 * Runs the wizard page for the name. The field is filled from the stored name or from the default,
 * and the close button will not leave the page while the trimmed text is empty. On dismiss, a
 * non-empty name that differs from the stored one is saved under key.
 */
package terms

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import app.terms.BaseScreen
import fi.jalriria.localdating.UserDetails
import resources.LayoutIds
import resources.StringIds
import resources.ViewIds

/**
 * Wizard page for the user's name, stored as a string under [key]. The field starts with the
 * stored name, else [default] (the signed-in account's name).
 */
class NameItem(private val userDetails: UserDetails, private val key: String, private val default: String) :
    BaseScreen() {

    override val layoutId: Int = LayoutIds.nameItem

    private val enteredName: String
        get() = rootView?.findViewById<EditText>(ViewIds.editText)?.text?.toString()?.trim() ?: ""

    override fun affectsSettings(): Boolean {
        // An empty name never counts as a change, so even a cancelled page cannot overwrite a
        // stored name with nothing.
        return enteredName.isNotEmpty() && userDetails.getString(key) != enteredName
    }

    override fun createView(container: ViewGroup): View? {
        val result = super.createView(container)
        rootView?.apply {
            val editText = findViewById<EditText>(ViewIds.editText)
            editText.setText(userDetails.getString(key) ?: default)
            findViewById<Button>(ViewIds.closeButton).setOnClickListener {
                // The name is required: registration sends it as is.
                if (enteredName.isEmpty()) {
                    // Shows the error on the field and keeps the page open.
                    editText.error = context.getString(StringIds.requiredField)
                } else {
                    dismiss()
                }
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
        // Stores the trimmed text.
        userDetails.putString(key, enteredName)
        return true
    }
}
