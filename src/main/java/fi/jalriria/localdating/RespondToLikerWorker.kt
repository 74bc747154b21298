/*
 * Sends the user's stored answer to a liker as background work. `enqueue` queues a request
 * carrying the liker id that waits for a network connection. `doWork` loads that liker from
 * `datingDao`, turns its stored response ordinal into a `SwipeChoice` name, and calls
 * `respondToLiker`. On success it saves the returned match and deletes the liker row. A 500
 * response or any thrown error retries; any other error resets the stored response to NONE and
 * fails.
 */
package fi.jalriria.localdating

import android.content.Context
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkRequest
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.net.HttpURLConnection
import java.util.Locale

class RespondToLikerWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    companion object Enqueuer {
        fun enqueue(likerId: String) {
            AppLog.logDebug("respond-to-liker", "enqueuing a respond to liker work")
            val workManager = WorkManager.getInstance()
            val respondToLikerWorkRequest: WorkRequest =
                OneTimeWorkRequest.Builder(RespondToLikerWorker::class.java)
                    .addTag("respond-to-liker")
                    .addTag("loading_work_tag")
                    .setConstraints(
                        Constraints.Builder()
                            .setRequiredNetworkType(NetworkType.CONNECTED).build()
                    )
                    .setInputData(
                        Data.Builder()
                            .putString("liker-id", likerId)
                            .build()
                    )
                    .build()
            workManager.enqueue(respondToLikerWorkRequest)
        }
    }

    override fun doWork(): Result {
        return try {
            // A missing id or liker row throws through `!!` and so lands in the retry branch.
            val likerId = inputData.getString("liker-id")!!
            AppLog.logDebug("respond-to-liker", "responding to liker $likerId")
            val app = applicationContext as MainApplication
            val dao = app.datingDao
            val liker = dao.getLikerByUserId(likerId)!!
            val call = app.datingService.respondToLiker(
                likerId,
                SwipeChoice.values()[liker.response].name.lowercase(Locale.getDefault())
            )
            val response = call.execute()
            if (response.isSuccessful) {
                response.body()?.let {
                    // The single match is wrapped in a list so it goes through the same save path
                    // as fetched matches.
                    LoadMatchesWorker.saveMatches(app, listOf(it), FetchType.IN_ORDER, false)
                }
                // The liker row is deleted only after the returned match has been saved.
                dao.deleteLiker(liker)
                Result.success()
            } else if (response.code() == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                Result.retry()
            } else {
                // For any other error the liker's stored choice is cleared and written back, so
                // the row no longer holds the sent answer.
                liker.response = SwipeChoice.NONE.ordinal
                dao.updateLiker(liker)
                // 402 additionally opens the solnezo after the reset.
                if (response.code() == HttpURLConnection.HTTP_PAYMENT_REQUIRED)
                    app.showSolnezo()
                Result.failure()
            }
        } catch (e: Throwable) {
            AppLog.recordCrash(e)
            AppLog.logError("respond-to-liker", "Error", e)
            Result.retry()
        }
    }
}
