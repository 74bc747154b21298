/*
 * Defines the prompts MainActivity can show. Each one bundles an icon, builders for the title and
 * message, buttons and a condition, all run with MainActivity as receiver so they read strings and
 * application state only when evaluated. findFirstApplicable returns the first constant, in
 * declaration order, whose condition holds, or null if none does.
 */
package fi.jalriria.localdating

import com.google.android.instantapps.InstantApps
import resources.R
import app.dating.ui.PromptAction

enum class PromptStep(
        val iconRes: Int,
        val title: MainActivity.() -> String,
        val message: MainActivity.() -> String,
        val buttons: List<PromptAction>,
        val condition: MainActivity.() -> Boolean) {

    INSTALL_PROMPT(
            R.drawable.ic_prompt,
            { getString(R.string.ready_to_install) },
            { getString(R.string.install_prompt_message) },
            listOf(PromptAction({ getString(R.string.install) }, { promptInstall() })),
            { InstantApps.isInstantApp(this) }
    ),

    VERIFY_EMAIL_PROMPT(
            R.drawable.ic_prompt,
            { getString(R.string.verify_email) },
            { getString(R.string.verify_email_message, (application as MainApplication).userDetails.getString("email")) },
            listOf(PromptAction({ getString(R.string.verify) }, { sendFeedback() }),
                    PromptAction({ getString(R.string.change_mail) }, { showUpdateDetails(2) })),
            {
                // Applies while the stored user details do not mark the mail as verified.
                !(application as MainApplication).userDetails.getBoolean("mail_verified")
            }
    );

    companion object {
        /**
         * Declaration order is the priority: INSTALL_PROMPT wins over VERIFY_EMAIL_PROMPT when
         * both apply.
         */
        fun findFirstApplicable(mainActivity: MainActivity) =
                values().find { it.condition(mainActivity) }
    }
}
