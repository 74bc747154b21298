/*
 * Sends the messaging token stored in app.userDetails to the backend as background work. enqueue
 * hands the one-time request from buildRequest to WorkManager, which runs doWork only while a
 * network connection is available. doWork maps the HTTP status to a work result through
 * DatingService.toResult and asks for a retry on any thrown error.
 */
package fi.jalriria.localdating

import android.content.Context
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters

/**
 * Background worker that registers the messaging token
 */
class RegisterMessagingTokenWorker(
    context: Context,
    params: WorkerParameters
) : Worker(context, params) {

    companion object {

        /**
         * Tag for worker
         */
        private const val TAG = "register-messaging"

        /**
         * Enqueue one time worker
         */
        fun enqueue() {
            AppLog.logDebug(TAG, "enqueuing a register messaging token work")

            // Enqueue a register messaging token work request
            WorkManager.getInstance()
                .enqueue(
                    buildRequest()
                )
        }

        /**
         * Build new worker request
         */
        fun buildRequest(): OneTimeWorkRequest = OneTimeWorkRequest.Builder(
            RegisterMessagingTokenWorker::class.java
        )
            .addTag(TAG)
            .addTag("loading_work_tag")
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            )
            .build()
    }

    /**
     * WorkManager calls this on a background thread, so the blocking execute() call is allowed
     * here.
     */
    override fun doWork(): Result {
        try {
            AppLog.logDebug(TAG, "registering messaging token")

            val app = applicationContext as MainApplication

            // Execute update messaging helper method
            val response = app.datingService
                .updateMessagingToken(app.userDetails.getString("messaging_token")!!)
                .execute()

            return DatingService.toResult(response.code())
        } catch (throwable: Throwable) {
            // Any failure, including a missing messaging_token hitting the !!, is recorded as a
            // crash and retried later; this path never marks the work failed.
            AppLog.recordCrash(throwable)
            AppLog.logError("login", "Error", throwable)
            return Result.retry()
        }
    }

}
