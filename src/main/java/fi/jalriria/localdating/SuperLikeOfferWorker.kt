/*
 * Sends a super like for one stored offer in the background and applies the server's answer
 * locally. enqueue builds a one-time request that needs a network and carries the offer id, and it
 * returns the request's UUID. doWork parses a successful body into an optional match and items. On
 * a 402 it resets the offer's response, stores any items from the error body and starts a
 * resubscribe for messageSku. The status code then goes to DatingService.noRetryResult, and any
 * exception is retried.
 */
package fi.jalriria.localdating

import android.content.Context
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.net.HttpURLConnection
import java.util.UUID

class SuperLikeOfferWorker(
  context: Context,
  params: WorkerParameters
) : Worker(context, params) {

  override fun doWork(): Result {
    return try {
      val offerId = inputData.getString("offer-id")!!
      AppLog.logDebug(TAG, "super liking offer $offerId")
      val app = applicationContext as MainApplication
      val dao = app.datingDao
      // A missing offer id, or an offer absent from the DAO, throws before any request is sent;
      // the catch turns that into a retry.
      val offer = dao.getOfferById(offerId)!!
      val response = app.datingService.superLikeOffer(offerId).execute()
      when {
        response.isSuccessful -> {
          response.body()?.apply {
            // The body is read once as a raw string and parsed with the shared Gson; if the parse
            // yields null, nothing is saved.
            val rawResponse = BaseDatingApplication.gson.fromJson(string(), ActionMatchResponse::class.java)
            rawResponse?.apply {
              match?.let {
                // A returned match is saved through LoadMatchesWorker as a one-item list with
                // FetchType.IN_ORDER.
                LoadMatchesWorker.saveMatches(app, listOf(it), FetchType.IN_ORDER, false)
              }
              dao.insertItems(items.map { item -> item.toItem() })
            }
          }
        }
        response.code() == HttpURLConnection.HTTP_PAYMENT_REQUIRED -> {
          // On a 402 the offer's response is set to SwipeChoice.NONE's ordinal and saved first, so
          // the reset persists even if parsing the error body throws.
          offer.response = SwipeChoice.NONE.ordinal
          dao.updateOffer(offer)
          response.errorBody()?.apply {
            val rawResponse = BaseDatingApplication.gson.fromJson(string(), ItemErrorResponse::class.java)
            rawResponse?.apply {
              // The error body's items are optional, and a null list inserts nothing.
              items?.let { itemResponses ->
                dao.insertItems(itemResponses.map { item -> item.toItem() })
              }
            }
          }
          app.reloadAndSubscribeSync(app.messageSku)
        }
      }
      DatingService.noRetryResult(
        response.code(),
        Data.Builder()
          .putInt("request_response_code", response.code())
          .build()
      )
    } catch (ex: Throwable) {
      AppLog.recordCrash(ex)
      AppLog.logError(TAG, "Error", ex)
      Result.retry()
    }
  }

  companion object {
    private const val TAG = "super-like-offer"

    private fun buildWorkRequest(offerId: String) =
      OneTimeWorkRequestBuilder<SuperLikeOfferWorker>()
        .addTag(TAG)
        .addTag("loading_work_tag")
        .addTag("purchase_required")
        .setConstraints(
          Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
        )
        .setInputData(
          Data.Builder()
            .putString("offer-id", offerId)
            .build()
        )
        .build()

    fun enqueue(offerId: String): UUID {
      AppLog.logDebug(TAG, "enqueuing a super like work")
      val workManager = WorkManager.getInstance()
      val workRequest = buildWorkRequest(offerId)
      workManager.enqueue(workRequest)

      // This is the id WorkManager tracks for the request, so callers can watch its state and its
      // request_response_code output.
      return workRequest.id
    }
  }
}
