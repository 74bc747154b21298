/*
 * Sends a gift for either an offer or a match as background work, then records the outcome
 * locally. Callers build the input with createOfferInput or createMatchInput and pass it to
 * enqueue. enqueue schedules a one-time request that waits for a network connection, and doWork
 * later reads the ids back from the same keys. The server call is chosen by which id is present,
 * with the offer id checked first. The response code then decides what happens: returned items are
 * saved on success, the session is cleared on payment required, and any other code is mapped
 * through DatingService.resultForResponseCode.
 */
package fi.jalriria.localdating

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import ac.WidgetUpdater
import bc.Logger
import bc.Message
import java.net.HttpURLConnection.HTTP_PAYMENT_REQUIRED
import java.util.Date
import java.util.UUID

class GiftWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    /**
     * The toast is posted to the main looper because doWork runs on a background thread, and a
     * toast needs a thread with a looper.
     */
    private fun showSentToast(worker: GiftWorker, name: String) {
        Handler(Looper.getMainLooper()).post {
            Toast.makeText(
                worker.applicationContext,
                "Gift has been sent to $name",
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    override fun doWork(): Result {
        try {
            // If both ids are set, the offer is gifted, but on success a message is still saved
            // for the match.
            val offerId = inputData.getString("offer-id")
            val matchId = inputData.getString("match-id")
            Logger.logDebug("gift-worker", "gifting offer $offerId")

            val application = applicationContext as MainApplication
            val repository = application.datingRepository
            // execute() blocks this worker thread until the response arrives. A null result means
            // neither id was supplied, which leads to the final failure branch without any network
            // call.
            val itemResponse = when {
                offerId != null -> application.api
                    .giftOffer(offerId)
                    .execute()
                matchId != null -> application.api
                    .giftMatch(matchId)
                    .execute()
                else -> null
            }
            val offer = offerId?.let { repository.getOffer(offerId) }
            val match = matchId?.let { repository.getMatch(matchId) }
            // The offer name is preferred over the match name, and an empty name is used when
            // neither is stored locally.
            val offerName = offer?.name ?: match?.name ?: ""
            return when {
                // A successful gift returns success after the local message and items are saved.
                itemResponse != null && itemResponse.isSuccessful -> {
                    // The chat message is written only for a match that exists in the repository.
                    // Gifting a match that is not stored locally still succeeds, just without a
                    // message.
                    if (matchId != null && match != null) {
                        repository.saveMessage(
                            Message(
                                null,
                                match.id,
                                "You have sent a gift to ${match.name}.",
                                Date(),
                                true,
                                null,
                                MessageState.SENDING.ordinal
                            )
                        )
                    }
                    // The toast and the item save happen only when a body is present and Gson
                    // yields an object from it. Otherwise the gift still returns success, but
                    // silently.
                    itemResponse.body()?.let {
                        MainApplication.gson.fromJson(
                            it.string(),
                            ItemsResponse::class.java
                        )
                    }?.let { errorResponse ->
                        showSentToast(this, offerName)
                        // A null items list skips the save. Each ItemResponse is converted with
                        // toItem before being stored.
                        errorResponse.items?.map { it.toItem() }?.apply {
                            application.datingRepository.saveItems(this)
                        }
                    }
                    Result.success()
                }
                // For 402 Payment Required, the error body may carry items, which are saved before
                // the session is cleared and the widget is refreshed. The work then fails, so
                // WorkManager does not retry it.
                itemResponse != null && itemResponse.code() == HTTP_PAYMENT_REQUIRED -> {
                    itemResponse.errorBody()?.let {
                        MainApplication.gson.fromJson(
                            it.string(),
                            ItemErrorResponse::class.java
                        )
                    }?.run {
                        items?.map { it.toItem() }?.apply {
                            application.datingRepository.saveItems(this)
                        }
                    }
                    application.clearSession()
                    WidgetUpdater.update(application, application.widgetData)
                    Result.failure()
                }
                // Any other HTTP code is mapped by DatingService, and the code itself is passed
                // along in a Data object under request_response_code.
                itemResponse != null -> {
                    DatingService.resultForResponseCode(
                        itemResponse.code(),
                        Data.Builder()
                            .putInt(
                                "request_response_code",
                                itemResponse.code()
                            )
                            .build()
                    )
                }
                else -> Result.failure()
            }
        } catch (th: Throwable) {
            // Any exception, such as a network or parsing error, is logged through both calls and
            // ends in the failure result below rather than a retry.
            Logger.logThrowable(th)
            Logger.logError("gift-worker", "Error", th)
        }
        return Result.failure()
    }

    companion object {
        /**
         * The key must match the one doWork reads, so changing it here also means changing the
         * lookup there.
         */
        fun createOfferInput(offerId: String): Data {
            return Data.Builder()
                .putString("offer-id", offerId)
                .build()
        }

        fun createMatchInput(matchId: String): Data {
            return Data.Builder()
                .putString("match-id", matchId)
                .build()
        }

        /**
         * The returned request id lets callers observe this particular gift through WorkManager.
         */
        fun enqueue(inputData: Data): UUID {
            Logger.logDebug("gift-worker", "enqueuing a super like work")
            val workManager = WorkManager.getInstance()
            val workRequest = buildWorkRequest(inputData)
            workManager.enqueue(workRequest)
            return workRequest.id
        }

        private fun buildWorkRequest(inputData: Data): OneTimeWorkRequest {
            // The tags let this work be found or cancelled as a group. The network constraint
            // keeps the request pending until a connection is available.
            return OneTimeWorkRequest.Builder(GiftWorker::class.java)
                .addTag("gift-worker")
                .addTag("loading_work_tag")
                .addTag("purchase_required")
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .setInputData(inputData)
                .build()
        }
    }
}
