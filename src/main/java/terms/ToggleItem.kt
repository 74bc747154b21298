package terms

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.annotation.StringRes
import app.terms.BaseScreen
import fi.jalriria.localdating.UserDetails
import resources.LayoutIds
import resources.ViewIds

/**
 * Wizard page with a question ([titleRes]) and two answers, man or woman, stored as a boolean
 * under [key] (true for man). Picking an answer finishes the page.
 */
class ToggleItem(private val userDetails: UserDetails, @StringRes private val titleRes: Int, private val key: String) :
    BaseScreen() {

    override val layoutId: Int = LayoutIds.toggleItem

    /**
     * The answer picked on this page, null until one is picked.
     */
    private var selected: Boolean? = null

    override fun affectsSettings(): Boolean {
        // With no answer picked there is nothing to save, even when a value is stored.
        val selected = selected ?: return false
        return !userDetails.hasKey(key) || userDetails.getBoolean(key) != selected
    }

    override fun createView(container: ViewGroup): View? {
        val result = super.createView(container)
        rootView?.apply {
            findViewById<TextView>(ViewIds.title).setText(titleRes)
            findViewById<Button>(ViewIds.firstButton).setOnClickListener {
                // The first button answers true (man), the second false; both finish the page at
                // once.
                selected = true
                dismiss()
            }
            findViewById<Button>(ViewIds.secondButton).setOnClickListener {
                selected = false
                dismiss()
            }
        }
        return result
    }

    override fun hasStoredValue(): Boolean = userDetails.hasKey(key)

    override fun dismiss() {
        if (affectsSettings()) {
            notifySettingsChanged()
        }
        super.dismiss()
    }

    override fun notifySettingsChanged(): Boolean {
        super.notifySettingsChanged()
        // Writes only after a pick; true is returned either way.
        selected?.let { userDetails.putBoolean(key, it) }
        return true
    }
}
