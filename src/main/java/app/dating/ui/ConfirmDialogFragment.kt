/*
 * Turns each of the three dialog button clicks into a DialogEvent published on the application's
 * dialogListeners, tagged with the request code from the fragment arguments; create attaches an
 * ArgumentBuilder's bundle to a new instance.
 */
package app.dating.ui

import androidx.fragment.app.Fragment
import fi.jalriria.localdating.BaseDatingApplication
import fi.jalriria.localdating.MainApplication

class ConfirmDialogFragment : BaseDialogFragment() {

    private fun sendResult(button: BaseDatingApplication.DialogButton) {
        // With no context nothing is published; a missing "request_code" gives -1, and a missing
        // arguments bundle gives null.
        val mainApplication = context?.applicationContext as MainApplication?
        mainApplication?.dialogListeners?.publish(
            BaseDatingApplication.DialogEvent(
                arguments?.getInt("request_code", -1),
                button
            )
        )
    }

    override fun onNegativeClicked() {
        sendResult(BaseDatingApplication.DialogButton.NEGATIVE)
    }

    override fun onNeutralClicked() {
        sendResult(BaseDatingApplication.DialogButton.NEUTRAL)
    }

    override fun onPositiveClicked() {
        sendResult(BaseDatingApplication.DialogButton.POSITIVE)
    }

    companion object {
        fun create(arguments: BaseDialogFragment.ArgumentBuilder): Fragment = ConfirmDialogFragment().addArguments(arguments.toBundle())
    }
}
