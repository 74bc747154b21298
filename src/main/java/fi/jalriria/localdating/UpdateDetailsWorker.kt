/*
 * Pushes the user's edited profile to the server. doWork first uploads profile images, then
 * gathers the accepted photo ids and the stored settings from UserDetails. It sends them in one
 * blocking update call and saves the returned profile locally. The image upload must succeed
 * before the update is sent; otherwise the work fails without a retry. enqueue cancels queued work
 * tagged update and adds a new request that needs a network connection.
 */
package fi.jalriria.localdating

import android.content.Context
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.dating.ui.isPhotoId

class UpdateDetailsWorker(context: Context, params: WorkerParameters):
    Worker(context, params) {
    override fun doWork(): Result {
        return try {
            val app = applicationContext as MainApplication
            if (!app.uploadProfileImages()) {
                AppLog.logDebug("update", "updateDetails image upload failed")
                // Returning failure rather than retry means WorkManager does not run this request
                // again after an upload failure.
                return Result.failure()
            }
            AppLog.logDebug("update", "updateDetails images are uploaded")

            // Only candidates marked valid == true, with a non-null image that passes isPhotoId,
            // are sent. A missing candidate list gives an empty list, which joins to an empty
            // string.
            val profileImages = app.userDetails.getCandidates("profile_images_candidates")
                ?.filter { it.valid == true }
                ?.mapNotNull { it.image }
                ?.filter { it.isPhotoId() }
                ?: listOf()

            AppLog.logDebug("update", "updateDetails updating profile $profileImages")
            // Both gender values are sent as enum ordinals, each being MALE only when its boolean
            // key is true. A missing name or email makes the !! throw, which the catch below turns
            // into a retry. A missing birth_date reads as the epoch.
            val response = app.datingService.update(
                (app.userDetails.getInt("age_range_min")),
                app.userDetails.getInt("age_range_max"),
                app.userDetails.getFloat("distance_max"),
                (if (app.userDetails.getBoolean("interested_in_man")) Gender.MALE else Gender.FEMALE).ordinal,
                app.userDetails.getString("name")!!,
                MainApplication.dateFormat().format(app.userDetails.getDate("birth_date")),
                (if (app.userDetails.getBoolean("is_man")) Gender.MALE else Gender.FEMALE).ordinal,
                app.userDetails.getString("email")!!,
                app.userDetails.getBoolean("accept_email"),
                profileImages.joinToString(","),
                app.userDetails.getString("description") ?: ""
            ).execute()
            AppLog.logDebug("update", "updateDetails worker success: ${response.isSuccessful}")
            if (response.isSuccessful) {
                val result = response.body()!!
                AppLog.logDebug("update", "updateDetails $result")

                // The local image key is removed and user_settings_changed is cleared only after
                // the server accepts the update, so a failed request leaves the change still
                // marked.
                app.userDetails.remove("local_profile_image")
                result.save(app.userDetails)
                app.userDetails.putBoolean("user_settings_changed", false)
            } else {
                AppLog.logDebug("update", "updateDetails ${response.code()}")
            }
            DatingService.toResult(response.code())
        } catch (throwable: Throwable) {
            AppLog.recordCrash(throwable)
            AppLog.logError("login", "Error", throwable)
            Result.retry()
        }
    }

    companion object {
        fun enqueue() {
            AppLog.logDebug("update", "enqueuing a update work")
            val workManager = WorkManager.getInstance()
            workManager.cancelAllWorkByTag("update")
            workManager.enqueue(
                OneTimeWorkRequestBuilder<UpdateDetailsWorker>()
                    .addTag("update")
                    .addTag("loading_work_tag")
                    .setConstraints(
                        Constraints.Builder()
                            .setRequiredNetworkType(NetworkType.CONNECTED)
                            .build()
                    ).build()
            )
        }
    }
}
