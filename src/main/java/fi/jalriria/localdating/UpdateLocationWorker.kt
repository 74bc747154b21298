/*
 * Sends the stored coordinates to the server and records which ones the server now has. doWork
 * reads lat and lng from UserDetails, posts them in a blocking call and, on HTTP 200, copies them
 * to server_lat and server_lng. enqueue cancels queued location work and starts a chain headed by
 * this request, with BaseDatingApplication.initialWorkList passed to sequentially after it.
 */
package fi.jalriria.localdating

import android.annotation.SuppressLint
import android.content.Context
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.dating.ui.sequentially
import java.net.HttpURLConnection

class UpdateLocationWorker(context: Context, params: WorkerParameters):
    Worker(context, params) {
    override fun doWork(): Result {
        return try {
            val app = applicationContext as MainApplication
            // Coordinates that were never stored read as 0f, so they are sent as 0, 0.
            val lat = app.userDetails.getFloat("lat")
            val lng = app.userDetails.getFloat("lng")
            val response = app.datingService
                .updateLocation(
                    lat,
                    lng
                ).execute()
            // Only an exact 200 updates the server copy. Other success codes leave it unchanged,
            // while the result still comes from toResult.
            if (response.code() == HttpURLConnection.HTTP_OK) {
                app.userDetails.putFloat("server_lat", lat)
                app.userDetails.putFloat("server_lng", lng)
            }
            DatingService.toResult(response.code())
        } catch (throwable: Throwable) {
            AppLog.recordCrash(throwable)
            AppLog.logError("login", "Error", throwable)
            Result.retry()
        }
    }

    companion object {

        /**
         * The lint suppression is needed because beginWith returns a continuation that is enqueued
         * later, once sequentially has appended the follow-up work.
         */
        @SuppressLint("EnqueueWork")
        fun enqueue() {
            AppLog.logDebug("update-location", "enqueuing a register work")
            val workManager = WorkManager.getInstance()
            workManager.cancelAllWorkByTag("update-location")
            val work = workManager.beginWith(
                UpdateLocationWorker.buildRequest()
            )
            // The location request runs first; sequentially appends follow-up work and the
            // whole chain is enqueued together.
            work.sequentially(BaseDatingApplication.initialWorkList).enqueue()
        }

        /**
         * loading_work_tag is shared with the other workers' requests, while update-location is
         * the tag that enqueue cancels by.
         */
        fun buildRequest(): OneTimeWorkRequest {
            return OneTimeWorkRequestBuilder<UpdateLocationWorker>()
                .addTag("update-location")
                .addTag("loading_work_tag")
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                ).build()
        }
    }
}
