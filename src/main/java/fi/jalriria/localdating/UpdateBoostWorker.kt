/*
 * Refreshes the locally stored boost from the server in the background. doWork makes a blocking
 * getBoost call and, on a successful response, either stores the returned boost through
 * UserDetails.saveBoost or clears it with resetBoost, then maps the status code to a work result.
 * enqueue cancels queued work tagged startBoost and adds a fresh request that waits for a network
 * connection.
 */
package fi.jalriria.localdating

import android.content.Context
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters

class UpdateBoostWorker(context: Context, params: WorkerParameters):
    Worker(context, params) {
    override fun doWork(): Result {
        return try {
            val app = applicationContext as MainApplication

            val response = app.datingService.getBoost().execute()
            if (response.isSuccessful) {
                val boost: BoostDetails? = response.body()
                // A successful response with an empty body means there is no boost, so the stored
                // dates and multiplier are cleared and hasBoost turns false.
                boost?.let {
                    app.userDetails.saveBoost(boost)
                } ?: run {
                    app.userDetails.resetBoost()
                }
            }
            DatingService.toResult(response.code())
        } catch (throwable: Throwable) {
            AppLog.recordCrash(throwable)
            AppLog.logError("startBoost", "Error", throwable)
            // Any exception, including a network failure inside execute, is recorded and the work
            // is retried rather than failed.
            Result.retry()
        }
    }

    companion object {
        fun buildRequest(): OneTimeWorkRequest {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            return OneTimeWorkRequest.Builder(UpdateBoostWorker::class.java)
                .addTag("startBoost")
                .addTag("loading_work_tag")
                .addTag("purchase_required")
                .setConstraints(constraints)
                .build()
        }

        fun enqueue() {
            AppLog.logDebug("startBoost", "enqueuing a startBoost work")
            val workManager = WorkManager.getInstance()
            workManager.cancelAllWorkByTag("startBoost")
            workManager.enqueue(buildRequest())
        }
    }
}
