/*
 * Loads offers in the background through WorkManager: enqueue submits the request that
 * buildRequest makes, and doWork later reads the newest stored offer, asks the server for the
 * offers after its offerId and inserts the answer. Every row it stores is marked IN_ORDER, and the
 * work's result depends on the HTTP status code.
 */
package fi.jalriria.localdating

import android.content.Context
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.dating.ui.Offer

/**
 * Fetches the offers found after the newest stored one and stores them in the server's order.
 */
class LoadOffersWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    companion object {

        /**
         * The shared loading_work_tag groups this work with the other loading work, and the
         * network constraint holds the run until the device is connected.
         */
        fun buildRequest(): OneTimeWorkRequest {
            return OneTimeWorkRequestBuilder<LoadOffersWorker>()
                .addTag("offers")
                .addTag("loading_work_tag")
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .build()
        }

        fun enqueue() {
            AppLog.logDebug("offers", "enqueuing a load offers work")
            WorkManager.getInstance().enqueue(buildRequest())
        }
    }

    override fun doWork(): Result {
        return try {
            AppLog.logDebug("offers", "loading offers")
            val mainApplication = applicationContext as MainApplication
            val dao = mainApplication.datingDao
            // Null on an empty table, which fetches from the start.
            val latestOffer: Offer? = dao.getLatestOffer()
            val response = mainApplication.datingService
                .offers(latestOffer?.offerId, mainApplication.offerCountDefault)
                .execute()

            if (response.isSuccessful) {
                val offers = response.body()!!
                AppLog.logDebug("offers", "offers $offers")
                dao.insertOffers(offers.map { it.toOffer(FetchType.IN_ORDER) })
            }

            // A failed status code throws nothing, so resultFor alone decides its outcome; only
            // thrown errors reach the retry below.
            DatingService.resultFor(response.code())
        } catch (throwable: Throwable) {
            AppLog.recordCrash(throwable)
            AppLog.logError("offers", "Error", throwable)
            Result.retry()
        }
    }
}
