/*
 * Loads the likers list in the background. buildRequest makes a network-bound one-time request
 * tagged likers and loading_work_tag. doWork fetches likers synchronously, converts each entry
 * with toLiker and inserts them through the DAO, and then maps the status code to a result.
 */
package fi.jalriria.localdating

import android.content.Context
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.Worker
import androidx.work.WorkerParameters

class LoadLikersWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    companion object {

        fun buildRequest(): OneTimeWorkRequest {
            return OneTimeWorkRequestBuilder<LoadLikersWorker>()
                .addTag("likers")
                .addTag("loading_work_tag")
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .build()
        }
    }

    override fun doWork(): Result {
        return try {
            AppLog.logDebug("likers", "loading likers")
            val mainApplication = applicationContext as MainApplication
            val dao = mainApplication.datingDao
            val response = mainApplication.datingService.likers().execute()

            if (response.isSuccessful) {
                val likers = response.body()!!
                AppLog.logDebug("likers", "likers $likers")
                // Insertion happens only on a successful response; a null body throws at the !!
                // and is retried.
                dao.insertLikers(likers.map { it.toLiker() })
            }

            DatingService.resultFor(response.code())
        } catch (throwable: Throwable) {
            AppLog.recordCrash(throwable)
            AppLog.logError("login", "Error", throwable)
            // Any exception, whether from the network or from parsing, retries the work instead of
            // failing it.
            Result.retry()
        }
    }
}
