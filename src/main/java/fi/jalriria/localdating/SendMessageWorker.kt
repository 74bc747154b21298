/*
 * Sends one locally queued chat message to the server in the background and updates the local
 * store to match the outcome. enqueue schedules a one-time WorkManager request that carries the
 * local message id and needs a connected network. doWork later reads that id, loads the message
 * from the DAO and uploads its text and optional photo. On success it swaps the local row for the
 * server's version. 5xx responses and thrown exceptions ask WorkManager to retry, while any other
 * status code removes the queued message and fails the work.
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
import app.dating.ui.ImageUploadHelper
import app.dating.ui.logAnalyticsEvent
import java.net.HttpURLConnection

class SendMessageWorker(
  context: Context,
  params: WorkerParameters
) : Worker(context, params) {

  override fun doWork(): Result {
    return try {
      // A missing id reads as -1; if no message is found for the id, the work fails and is not
      // retried.
      val localId = inputData.getLong(MESSAGE_ID_DATA, -1)
      val app = applicationContext as MainApplication
      val dao = app.datingDao
      val message = dao.getMessageById(localId)
      if (message != null) {
        val service = app.datingService
        // The photo is turned into a multipart part only when photoUri is set; if the helper
        // returns null, the !! throws and the catch below turns that into a retry.
        val imagePart = message.photoUri?.let { ImageUploadHelper.toMultipartPart(applicationContext, it)!! }
        // A null message text is sent as an empty string.
        val response = service.messageMatch(
          message.foreignMatchId,
          message.message ?: "",
          imagePart
        ).execute()
        AppLog.logDebug(TAG, "deleting message ${message.localIdValue}")
        // Server errors are retried; any other failure drops the queued message
        when (response.code()) {
          HttpURLConnection.HTTP_OK -> {
            applicationContext.logAnalyticsEvent("sent_message")
            // A 200 with no body throws here, before any DAO change, so the queued message
            // survives for the retry.
            val messageResponse = response.body()!!
            // The queued local row is replaced by the message built from the response body, which
            // is inserted with FetchType.OUT_OF_ORDER.
            dao.deleteMessage(message)
            dao.insertMessage(messageResponse.toMessage(FetchType.OUT_OF_ORDER))
            Result.success()
          }
          in HttpURLConnection.HTTP_INTERNAL_ERROR..599 -> Result.retry()
          else -> {
            dao.deleteMessage(message)
            Result.failure()
          }
        }
      } else {
        Result.failure()
      }
    } catch (ex: Throwable) {
      // Any throwable, including the !! failures and network errors from execute, is logged and
      // retried.
      AppLog.recordCrash(ex)
      AppLog.logError(TAG, "Error", ex)
      Result.retry()
    }
  }

  companion object {
    private const val TAG = "send_message"
    private const val MESSAGE_ID_DATA = "message_id"

    /**
     * The message id is the local one, which doWork reads back.
     */
    fun enqueue(messageId: Long) {
      AppLog.logDebug(TAG, "enqueuing a send message work")
      // Each call enqueues a separate request, with no tag-based cancel or unique name.
      val workManager = WorkManager.getInstance()
      workManager.enqueue(
        OneTimeWorkRequestBuilder<SendMessageWorker>()
          .addTag(TAG)
          .addTag("loading_work_tag")
          .setConstraints(
            Constraints.Builder()
              .setRequiredNetworkType(NetworkType.CONNECTED)
              .build()
          )
          .setInputData(
            Data.Builder()
              .putLong(MESSAGE_ID_DATA, messageId)
              .build()
          )
          .build()
      )
    }
  }
}
