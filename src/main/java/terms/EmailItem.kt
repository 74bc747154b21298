/*
 * Runs the wizard page for the e-mail address and the consent box. Both values are read live from
 * the view. When the page is dismissed, a change in either one writes both values together.
 */
package terms

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import app.terms.BaseScreen
import fi.jalriria.localdating.UserDetails
import resources.LayoutIds
import resources.ViewIds

/**
 * Wizard page for the e-mail address ("email") and the consent to e-mail ("accept_email"), the
 * two values registration and profile updates send. The field starts with the stored address,
 * else [default] (the signed-in account's address).
 */
class EmailItem(private val userDetails: UserDetails, private val default: String) : BaseScreen() {

    override val layoutId: Int = LayoutIds.emailItem

    private val enteredEmail: String
        get() = rootView?.findViewById<EditText>(ViewIds.editText)?.text?.toString()?.trim() ?: ""

    private val acceptEmail: Boolean
        get() = rootView?.findViewById<CheckBox>(ViewIds.checkBox)?.isChecked == true

    override fun affectsSettings(): Boolean {
        // Any one difference, or no stored address at all, makes dismiss write both the address
        // and the consent.
        return !userDetails.hasKey("email")
                || userDetails.getString("email") != enteredEmail
                || userDetails.getBoolean("accept_email") != acceptEmail
    }

    override fun createView(container: ViewGroup): View? {
        val result = super.createView(container)
        rootView?.apply {
            // An address already stored takes priority over the account default.
            findViewById<EditText>(ViewIds.editText).setText(userDetails.getString("email") ?: default)
            findViewById<CheckBox>(ViewIds.checkBox).isChecked = userDetails.getBoolean("accept_email")
            findViewById<Button>(ViewIds.closeButton).setOnClickListener {
                dismiss()
            }
        }
        return result
    }

    override fun hasStoredValue(): Boolean = userDetails.hasKey("email")

    override fun isCancellable(): Boolean = true

    override fun dismiss() {
        if (affectsSettings()) {
            notifySettingsChanged()
        }
        super.dismiss()
    }

    override fun notifySettingsChanged(): Boolean {
        super.notifySettingsChanged()
        // The address is stored exactly as typed apart from the trim; an empty field stores an
        // empty string.
        userDetails.putString("email", enteredEmail)
        userDetails.putBoolean("accept_email", acceptEmail)
        return true
    }
}
