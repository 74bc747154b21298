package fi.jalriria.localdating

import android.content.Intent
import android.widget.Toast
import java.net.HttpURLConnection

class VerifyMailTask(private val activity: MainActivity, private val mailIntents: List<Intent>) :
    () -> Unit {
    fun verifyMail() {
        try {
            val app = activity.applicationContext as MainApplication
            // execute() blocks, so this task must run off the main thread; UI work goes through
            // runOnUiThread.
            val response = app.datingService.verifyMail().execute()
            AppLog.logDebug("LocalDating", "tryVerifyMail")
            // Only 200 counts as verified; any other code stores false and prompts the user.
            if (response.code() == HttpURLConnection.HTTP_OK) {
                AppLog.logDebug("LocalDating", "VerifyMailWorker request success")
                app.userDetails.putBoolean("mail_verified", true)
                activity.runOnUiThread {
                    activity.updatePrompt(false)
                }
            } else {
                AppLog.logDebug("LocalDating", "VerifyMailWorker request code ${response.code()}")
                app.userDetails.putBoolean("mail_verified", false)
                activity.runOnUiThread {
                    Toast.makeText(
                        activity,
                        "Verify your e-mail by clicking the link in your e-mail inbox. (Don't forget to " +
                                "check trash folder.)",
                        Toast.LENGTH_LONG
                    ).show()
                    // With no mail intents the toast is shown but no chooser opens.
                    if (mailIntents.isNotEmpty()) {
                        val intent = Intent.createChooser(
                            mailIntents.first(),
                            activity.getString(R.string.choose_email_app)
                        )
                        // For intents A, B, C the chooser opens with A and lists B and C as extra
                        // entries.
                        if (mailIntents.size > 1) {
                            // every intent after the first is offered as an extra chooser entry
                            intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, mailIntents.subList(1, mailIntents.size).toTypedArray())
                        }
                        activity.startActivityForResult(intent, 23452)
                    }
                }
            }
        } catch (t: Throwable) {
            try {
                activity.runOnUiThread {
                    Toast.makeText(activity, activity.getString(R.string.error_verifying_mail), Toast.LENGTH_LONG)
                        .show()
                }
                t.printStackTrace()
            } catch (th2: Throwable) {
                throw th2
            }
        }
    }


    override fun invoke() {
        verifyMail()
    }
}
