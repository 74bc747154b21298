/*
 * Builds an AlertDialog from strings stored in the fragment's arguments and routes button clicks
 * and cancellation to hooks that subclasses override. Callers fill the arguments, for example with
 * ArgumentBuilder.toBundle, before the fragment is shown. onCreateDialog then reads the title, the
 * message and up to three button texts from them. A button appears only when its enable hook
 * returns true, and its click calls the matching click method. A cancel calls onDialogCancelled
 * first.
 */
package app.dating.ui

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import resources.ColorIds

@SuppressLint("ValidFragment")
abstract class BaseDialogFragment : DialogFragment() {

    companion object {}

    /**
     * The three enable hooks default to true, so a subclass hides a button by overriding its hook
     * to return false, even when a text for that button was passed.
     */
    open fun isNegativeButtonEnabled() = true

    open fun isNeutralButtonEnabled() = true

    open fun isPositiveButtonEnabled() = true

    open fun onDialogCancelled() {}

    abstract fun onNegativeClicked()

    open fun onNeutralClicked() {}

    abstract fun onPositiveClicked()

    /**
     * Runs the subclass hook before the framework's own cancel handling.
     */
    override fun onCancel(dialog: DialogInterface) {
        onDialogCancelled()
        super.onCancel(dialog)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return AlertDialog.Builder(requireContext(), ColorIds.dialogTheme)
            .setTitle(arguments?.getString("title"))
            .setMessage(arguments?.getString("message"))
            .apply {
                // A button is only shown when it is enabled and its text was passed in the arguments
                if (isPositiveButtonEnabled() && arguments?.containsKey("positive_button_text") == true) {
                    setPositiveButton(arguments?.getString("positive_button_text"), { _, _ ->
                        onPositiveClicked()
                    })
                }
                if (isNegativeButtonEnabled() && arguments?.containsKey("negative_button_text") == true) {
                    setNegativeButton(arguments?.getString("negative_button_text"), { _, _ ->
                        onNegativeClicked()
                    })
                }
                if (isNeutralButtonEnabled() && arguments?.containsKey("neutral_button_text") == true) {
                    setNeutralButton(arguments?.getString("neutral_button_text"), { _, _ ->
                        onNeutralClicked()
                    })
                }
            }
            .create()
    }

    data class ArgumentBuilder(private val title: String,
                               private val message: String,
                               private val positiveButtonText: String?,
                               private val negativeButtonText: String? = null,
                               private val neutralButtonText: String? = null,
                               private val requestCode: Int = 0) {
        /**
         * Writes one key for each constructor value, using the same key names that onCreateDialog
         * reads.
         */
        fun toBundle(): Bundle = Bundle().apply {
            putString("title", title)
            putString("message", message)
            putString("positive_button_text", positiveButtonText)
            putString("negative_button_text", negativeButtonText)
            putString("neutral_button_text", neutralButtonText)
            putInt("request_code", requestCode)
        }
    }

}
