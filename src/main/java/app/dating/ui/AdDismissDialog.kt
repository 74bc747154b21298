package app.dating.ui

import androidx.fragment.app.Fragment
import fi.jalriria.localdating.BaseDatingApplication
import resources.StringIds

/**
 * The ad-dismiss dialog: offers the ad-free trial, with "don't show again" as its neutral button.
 * It is a ConfirmDialogFragment, so the button pressed comes back through the application's
 * dialog listeners under [requestCode].
 */
object AdDismissDialog {
    /**
     * All three button texts are given, in the order title, message, positive, negative, neutral,
     * then the request code.
     */
    fun create(app: BaseDatingApplication, requestCode: Int): Fragment =
        ConfirmDialogFragment.create(
            BaseDialogFragment.ArgumentBuilder(
                app.getString(StringIds.try_ad_free_trial),
                app.getString(StringIds.try_ad_free_trial_explanation),
                app.getString(StringIds.dialog_positive_button),
                app.getString(StringIds.dialog_negative_button),
                app.getString(StringIds.dialog_neutral_button),
                requestCode
            )
        )
}
