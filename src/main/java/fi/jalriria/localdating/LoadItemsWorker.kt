/*
 * Fetches subscription state in the background. buildRequest makes a one-time request, tagged
 * items and loading_work_tag, that needs a network. doWork calls subscription synchronously,
 * stores the returned item states, records the subscription expiry, and then maps the HTTP code to
 * a WorkManager result.
 */
package fi.jalriria.localdating

import android.content.Context
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.Worker
import androidx.work.WorkerParameters

class LoadItemsWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    companion object {

        fun buildRequest(): OneTimeWorkRequest {
            return OneTimeWorkRequestBuilder<LoadItemsWorker>()
                .addTag("items")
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
            AppLog.logDebug("items", "loading likers")
            val mainApplication = applicationContext as MainApplication
            val dao = mainApplication.datingDao
            val response = mainApplication.datingService.subscription().execute()

            if (response.isSuccessful) {
                val subscriptionResponse = response.body()!!
                AppLog.logDebug("items", "items ${subscriptionResponse.items}")
                dao.insertItems(subscriptionResponse.items.map { it.toItem() })
                // If the response has no subscription, null is passed as the expiry.
                mainApplication.userDetails.setSubscriptionExpiry(subscriptionResponse.subscription?.expiresAt)
            }

            // A non-success code skips storage but still goes through resultFor, which picks the
            // result from the code alone.
            DatingService.resultFor(response.code())
        } catch (throwable: Throwable) {
            AppLog.recordCrash(throwable)
            AppLog.logError("login", "Error", throwable)
            // Exceptions, including a null body hitting the !! above, end in a retry with
            // WorkManager's backoff.
            Result.retry()
        }
    }
}
