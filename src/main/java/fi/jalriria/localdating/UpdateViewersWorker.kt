/*
 * Refreshes the viewer count stored in UserDetails. doWork calls getViewers synchronously, saves
 * the count from a successful response that has a body, and maps the status code to a work result.
 * After any exception it records the error and retries. enqueue cancels queued work tagged
 * updateViewers before adding a new request that needs a network connection.
 */
package fi.jalriria.localdating

import android.content.Context
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters

class UpdateViewersWorker(context: Context, params: WorkerParameters):
    Worker(context, params) {
    override fun doWork(): Result {
        return try {
            AppLog.logDebug("updateViewers", "doing UpdateViewersWorker work")
            val app = applicationContext as MainApplication

            val response = app.datingService
                .getViewers()
                .execute()
            if (response.isSuccessful) {
                AppLog.logDebug("updateViewers", "UpdateViewersWorker request success")
                // An empty body leaves the stored count as it was, whereas the boost worker clears
                // its stored values in that case.
                response.body()?.let {
                    AppLog.logDebug(
                        "updateViewers",
                        "has response ${it.viewers}")
                    app.userDetails
                        .setViewers(it.viewers)
                }
            }

            DatingService.toResult(response.code())
        } catch (throwable: Throwable) {
            AppLog.recordCrash(throwable)
            AppLog.logError("updateViewers", "Error", throwable)
            Result.retry()
        }
    }

    companion object {
        fun buildRequest(): OneTimeWorkRequest {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            return OneTimeWorkRequest.Builder(UpdateViewersWorker::class.java)
                .addTag("updateViewers")
                .addTag("loading_work_tag")
                .setConstraints(constraints)
                .build()
        }

        fun enqueue() {
            AppLog.logDebug("updateViewers", "enqueuing a updateViewers work")
            val workManager = WorkManager.getInstance()
            // Cancelling by tag first keeps repeated enqueue calls from piling up several pending
            // viewer refreshes.
            workManager.cancelAllWorkByTag("updateViewers")
            workManager.enqueue(buildRequest())
        }
    }
}
