package fi.jalriria.localdating

import android.content.Context
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.dating.ui.Message

/**
 * Fetches the messages sent after the newest stored one and stores them with their matches.
 */
class LoadMessagesWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    companion object {

        /**
         * Stores fetched or pushed messages; each new incoming one gets a notification.
         */
        fun saveMessages(
            mainApplication: MainApplication,
            messageResponses: List<MessageResponse>,
            fetchType: FetchType = FetchType.IN_ORDER
        ) {
            val dao = mainApplication.datingDao
            // A message row refers to its match, so the matches are stored first.
            dao.insertMatches(messageResponses.map { it.match.toMatch(fetchType = fetchType) }) {}
            dao.insertMessages(messageResponses.map { it.toMessage(fetchType) }) { message ->
                if (!message.ownMessage) {
                    message.showNotification(mainApplication)
                }
            }
        }

        /**
         * Needs a connected network; the shared loading tag lets this be queried with the other
         * loads.
         */
        fun buildRequest(): OneTimeWorkRequest {
            return OneTimeWorkRequestBuilder<LoadMessagesWorker>()
                .addTag("messages")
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
            AppLog.logDebug("messages", "loading messages")
            // The cast fails outside MainApplication; the catch below turns that into a retry.
            val mainApplication = applicationContext as MainApplication
            // The newest stored message's server id is the cursor; null fetches from the start.
            val latestMessage: Message? = mainApplication.datingDao.getLatestMessage()
            val response = mainApplication.datingService.messages(latestMessage?.remoteId).execute()

            if (response.isSuccessful) {
                // A null body throws here, which the catch turns into a retry.
                val messages = response.body()!!
                AppLog.logDebug("messages", "messages $messages")
                saveMessages(mainApplication, messages, FetchType.IN_ORDER)
            }

            // The result follows the status code; nothing is saved for a non-success code.
            DatingService.resultFor(response.code())
        } catch (throwable: Throwable) {
            AppLog.recordCrash(throwable)
            AppLog.logError("messages", "Error", throwable)
            // Any throwable, network errors included, is rescheduled with WorkManager's backoff.
            Result.retry()
        }
    }
}
