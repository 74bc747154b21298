package app.dating.ui

import androidx.fragment.app.Fragment
import fi.jalriria.localdating.MainApplication

class ConfirmDialogFragment : BaseDialogFragment() {

    /**
     * Context is null once the fragment is detached, and then no event is published. A missing
     * request code is sent as -1.
     */
    private fun sendResult(button: MainApplication.DialogButton) {
        val mainApplication = context?.applicationContext as MainApplication?
        mainApplication?.dialogListeners?.publish(
            MainApplication.DialogEvent(
                arguments?.getInt("request_code", -1),
                button
            )
        )
    }

    override fun onNegativeClicked() {
        sendResult(MainApplication.DialogButton.NEGATIVE)
    }

    override fun onNeutralClicked() {
        sendResult(MainApplication.DialogButton.NEUTRAL)
    }

    override fun onPositiveClicked() {
        sendResult(MainApplication.DialogButton.POSITIVE)
    }

    companion object {
        /**
         * The built arguments are attached to the new fragment, so the request code survives
         * recreation.
         */
        fun create(arguments: BaseDialogFragment.ArgumentBuilder): Fragment = addArguments(ConfirmDialogFragment(), arguments.build())
    }
}
