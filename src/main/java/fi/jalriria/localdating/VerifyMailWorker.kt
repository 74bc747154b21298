/*
 * Runs a background job that asks the dating service to verify the user's mail. It stores the
 * outcome as mail_verified in userDetails and turns the HTTP code into a WorkManager result.
 * enqueue cancels earlier jobs with the same tag before queuing a new one, and that job waits for
 * a network connection.
 */
package fi.jalriria.localdating

import android.content.Context
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.net.HttpURLConnection

class VerifyMailWorker(context: Context, params: WorkerParameters) :
    Worker(context, params) {
    override fun doWork(): Result {
        // Any throwable, including a failed request or a wrong application cast, is recorded and
        // turned into a retry without touching mail_verified.
        return try {
            AppLog.logDebug("verifyMail", "doing VerifyMailWorker work")
            val app = applicationContext as MainApplication
            val datingService = app.datingService
            val responseVerify = datingService.verifyMail().execute()
            // Any code except 200 records the mail as unverified, and resultFor picks success,
            // retry or failure from the code.
            if (responseVerify.code()==HttpURLConnection.HTTP_OK) {
                AppLog.logDebug("verifyMail", "VerifyMailWorker request success")
                app.userDetails.putBoolean("mail_verified", true)
            } else  {
                AppLog.logDebug("verifyMail", "VerifyMailWorker request code "+responseVerify.code())
                app.userDetails.putBoolean("mail_verified", false)
            }

            return DatingService.resultFor(responseVerify.code())
        } catch (t: Throwable){
            AppLog.recordCrash(t)
            AppLog.logError("verifyMail", "Error", t)
            Result.retry()
        }
    }

    companion object {
        fun enqueue() {
            AppLog.logDebug("verifyMail", "enqueuing a verifyMail work")
            val instance = WorkManager.getInstance()
            // Cancelling by tag first keeps earlier queued verify jobs from running alongside the
            // new one.
            instance.cancelAllWorkByTag("verifyMail")
            instance.enqueue(buildRequest())
        }

        fun buildRequest(): OneTimeWorkRequest {
            return  OneTimeWorkRequest.Builder(VerifyMailWorker::class.java)
                .addTag("verifyMail")
                .addTag("loading_work_tag")
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .build()
        }
    }
}
