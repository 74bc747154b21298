/*
 * Sends the user's stored answer to an offer as background work. It follows the liker worker's
 * flow, with some differences. It logs "swiped" or "swipe_failed" analytics events. It keeps the
 * offer row after success. For 402 and 404 errors it leaves the stored response unchanged.
 * `enqueue` passes the offer id as input data, and `doWork` reads the offer back from `datingDao`
 * before calling `respondToOffer`.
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
import app.dating.ui.logAnalyticsEvent
import java.net.HttpURLConnection
import java.util.Locale

class RespondToOfferWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    companion object Enqueuer {
        fun enqueue(offerId: String) {
            AppLog.logDebug("respond-to-offer", "enqueuing a register work")
            val workManager = WorkManager.getInstance()
            val respondToOfferWorkRequest: WorkRequest =
                OneTimeWorkRequest.Builder(RespondToOfferWorker::class.java)
                    .addTag("respond-to-offer")
                    .addTag("loading_work_tag")
                    .setConstraints(
                        Constraints.Builder()
                            .setRequiredNetworkType(NetworkType.CONNECTED).build()
                    )
                    .setInputData(
                        Data.Builder()
                            .putString("offer-id", offerId)
                            .build()
                    )
                    .build()
            workManager.enqueue(respondToOfferWorkRequest)
        }
    }

    override fun doWork(): Result {
        return try {
            // A missing id or offer row throws through `!!`, and the catch below turns that into a
            // retry.
            val offerId = inputData.getString("offer-id")!!
            AppLog.logDebug("respond-to-offer", "responding to offer $offerId")
            val app = applicationContext as MainApplication
            val dao = app.datingDao
            val offer = dao.getOfferById(offerId)!!
            val call = app.datingService.respondToOffer(
                offerId,
                SwipeChoice.values()[offer.response].name.lowercase(Locale.getDefault())
            )
            val response = call.execute()
            if (response.isSuccessful) {
                applicationContext?.let { it.logAnalyticsEvent("swiped") }
                response.body()?.let {
                    LoadMatchesWorker.saveMatches(app, listOf(it), FetchType.IN_ORDER, false)
                }

                Result.success()
            } else {
                applicationContext?.let { it.logAnalyticsEvent("swipe_failed") }
                // Only a 500 response is retried; every other error code fails the work.
                if (response.code() == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                    Result.retry()
                } else {
                    // For example, a 403 response resets the choice to NONE and saves it, while a
                    // 402 or 404 response leaves the row as it was; both still return failure.
                    if (response.code() != HttpURLConnection.HTTP_PAYMENT_REQUIRED && response.code() != HttpURLConnection.HTTP_NOT_FOUND) {
                        offer.response = SwipeChoice.NONE.ordinal
                        dao.updateOffer(offer)
                    }
                    Result.failure()
                }
            }

        } catch (e: Throwable) {
            // This catch logs the error without `recordCrash`, then retries.
            AppLog.logError("respond-to-offer", "Error", e)
            Result.retry()
        }
    }
}
