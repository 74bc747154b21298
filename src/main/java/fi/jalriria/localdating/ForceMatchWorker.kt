/*
 * Runs a super like on a stored offer as background work. enqueue puts the offer id into the input
 * data and queues a one-time request that waits for a network connection. doWork loads the offer
 * and calls forceOffer. On success it marks the offer liked and saves any returned match and item
 * states. On a 402 it resets the offer, saves items from the error body and calls
 * reloadAndSubscribeSync. The HTTP code is put in the output data, and any exception turns into a
 * retry.
 */
package fi.jalriria.localdating

import android.content.Context
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.net.HttpURLConnection
import java.util.UUID

class ForceMatchWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    companion object {

        fun enqueue(offerId: String): UUID {
            AppLog.logDebug("super-like-offer", "enqueuing a super like work")
            val workManager = WorkManager.getInstance()

            val work = buildWorkRequest(offerId)
            workManager.enqueue(work)

            // The returned id lets a caller observe this request's state and read its
            // request_response_code output once it finishes.
            return work.id
        }

        private fun buildWorkRequest(id: String): OneTimeWorkRequest {

            // The tags let other code find or observe this work by tag, grouped with other loading
            // work or with purchase-related work.
            return OneTimeWorkRequestBuilder<ForceMatchWorker>()
                .addTag("super-like-offer")
                .addTag("loading_work_tag")
                .addTag("purchase_required")
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .setInputData(
                    Data.Builder()
                        .putString("offer-id", id)
                        .build()
                )
                .build()
        }
    }

    override fun doWork(): Result {
        return try {
            // Without an "offer-id" there is nothing to send, so the work fails rather than retries.
            val offerId = inputData.getString("offer-id") ?: return Result.failure()
            AppLog.logDebug("super-like-offer", "forcing match with offer $offerId")
            val mainApplication = applicationContext as MainApplication
            val dao = mainApplication.datingDao
            // The offer must already be stored locally under this id, otherwise the work fails.
            val offer = dao.getOfferById(offerId) ?: return Result.failure()

            // execute() blocks the calling thread, which suits doWork because WorkManager runs a
            // Worker off the main thread.
            val response = mainApplication.datingService.forceOffer(offerId).execute()
            if (response.isSuccessful) {
                response.body()?.let { data ->
                    val actionResponse = BaseDatingApplication.gson.fromJson(data.string(), ActionMatchResponse::class.java)
                    if (actionResponse != null) {
                        // The choice is stored as the enum ordinal, so reordering SwipeChoice
                        // would change the meaning of stored offers.
                        offer.response = SwipeChoice.LIKE.ordinal
                        dao.updateOffer(offer)
                        // Because saveMatches gets false for isFirstLoad, the match is stored as
                        // NOT_SEEN and a notification is shown for it.
                        actionResponse.match?.let { match ->
                            LoadMatchesWorker.saveMatches(
                                mainApplication,
                                listOf(match),
                                FetchType.IN_ORDER,
                                false
                            )
                        }
                        // The response's item list is not null-checked here, unlike the error
                        // path, so a missing list throws and leads to a retry.
                        mainApplication.datingDao.insertItems(actionResponse.items.map { it.toItem() })
                    }
                }
            } else if (response.code() == HttpURLConnection.HTTP_PAYMENT_REQUIRED) {
                // 402 Payment Required: the offer is reset and a purchase is started
                offer.response = SwipeChoice.NONE.ordinal
                dao.updateOffer(offer)
                response.errorBody()?.let { data ->
                    val errorResponse = BaseDatingApplication.gson.fromJson(data.string(), ItemErrorResponse::class.java)
                    if (errorResponse != null) {
                        errorResponse.items?.let { items ->
                            mainApplication.datingDao.insertItems(items.map { it.toItem() })
                        }
                    }
                }
                mainApplication.reloadAndSubscribeSync(mainApplication.messageSku)
            }

            // The status code is passed twice, once to choose the result and once as output, so an
            // observer can tell a 402 apart from other outcomes.
            DatingService.resultWithOutput(
                response.code(),
                Data.Builder()
                    .putInt("request_response_code", response.code())
                    .build()
            )
        } catch (throwable: Throwable) {
            AppLog.recordCrash(throwable)
            AppLog.logError("super-like-offer", "Error", throwable)
            // Any exception, such as a bad body, retries with WorkManager's backoff.
            Result.retry()
        }
    }
}
