/*
 * Asks the server to start a boost in the background and applies the result locally. enqueue first
 * cancels any work tagged startBoost, so only the newest request is left, then schedules one
 * request that needs a network. doWork saves the returned boost and items on success, and starts a
 * resubscribe for the boost SKU on a 402. It then hands the status code to
 * DatingService.noRetryResult to choose the WorkManager result, and any exception is retried.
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
import app.dating.ui.logAnalyticsEvent
import java.net.HttpURLConnection

class StartBoostWorker(
  context: Context,
  params: WorkerParameters
) : Worker(context, params) {

  override fun doWork(): Result {
    return try {
      val app = applicationContext as MainApplication
      val response = app.datingService.startBoost().execute()
      when {
        response.isSuccessful -> {
          applicationContext.logAnalyticsEvent("boosted")
          // A successful response with an empty body skips saving but still reaches the result
          // step below.
          response.body()?.let { res ->
            app.userDetails.saveBoost(res.boost)
            val dao = app.datingDao
            dao.insertItems(res.items.map { it.toItem() })
          }
        }
        response.code() == HttpURLConnection.HTTP_PAYMENT_REQUIRED -> {
          app.reloadAndSubscribeSync(app.boostSku)
        }
      }
      // Every path that does not throw ends here, with the status code copied into the output data
      // under request_response_code.
      DatingService.noRetryResult(
        response.code(),
        Data.Builder()
          .putInt("request_response_code", response.code())
          .build()
      )
    } catch (ex: Throwable) {
      AppLog.recordCrash(ex)
      AppLog.logError("startBoost", "Error", ex)
      Result.retry()
    }
  }

  companion object {

    fun enqueue() {
      AppLog.logDebug("startBoost", "enqueuing a startBoost work")
      val workManager = WorkManager.getInstance()
      workManager.cancelAllWorkByTag("startBoost")
      workManager.enqueue(
        OneTimeWorkRequestBuilder<StartBoostWorker>()
          .addTag("startBoost")
          .addTag("loading_work_tag")
          .addTag("purchase_required")
          .setConstraints(
            Constraints.Builder()
              .setRequiredNetworkType(NetworkType.CONNECTED)
              .build()
          )
          .build()
      )
    }
  }
}
