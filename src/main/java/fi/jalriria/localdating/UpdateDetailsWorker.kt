package fi.jalriria.localdating

import android.content.Context
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import extensions.isPhotoId

class UpdateDetailsWorker(context: Context, params: WorkerParameters):
    Worker(context, params) {
    override fun doWork(): Result {
        return try {
            val app = applicationContext as MainApplication
            // Details are sent only after images upload, so the image list below refers to stored
            // photo ids; an upload failure fails the work without retry.
            if (!app.uploadProfileImages()) {
                AppLog.logger.logDebug("update", "updateDetails image upload failed")
                return Result.failure()
            }
            AppLog.logger.logDebug("update", "updateDetails images are uploaded")

            // Only candidates marked valid with an image that passes isPhotoId are sent; a missing
            // list sends an empty string.
            val profileImages = app.getUserDetails().getCandidates("profile_images_candidates")
                ?.filter { it.valid == true }
                ?.mapNotNull { it.image }
                ?.filter { isPhotoId(it) }
                ?: listOf()

            AppLog.logger.logDebug("update", "updateDetails updating profile $profileImages")
            val response = app.getDatingService().update(
                (app.getUserDetails().getInt("age_range_min")),
                app.getUserDetails().getInt("age_range_max"),
                app.getUserDetails().getFloat("distance_max"),
                (if (app.getUserDetails().getBoolean("interested_in_man")) Gender.MALE else Gender.FEMALE).ordinal,
                app.getUserDetails().getString("name")!!,
                MainApplication.HELPER.dateFormat().format(app.getUserDetails().getDate("birth_date")),
                (if (app.getUserDetails().getBoolean("is_man")) Gender.MALE else Gender.FEMALE).ordinal,
                app.getUserDetails().getString("email")!!,
                app.getUserDetails().getBoolean("accept_email"),
                profileImages.joinToString(","),
                app.getUserDetails().getString("description") ?: ""
            ).execute()
            AppLog.logger.logDebug("update", "updateDetails worker success: ${response.isSuccessful}")
            if (response.isSuccessful) {
                // A successful reply is assumed to carry a body; a null one throws and the work is
                // retried.
                val result = response.body()!!
                AppLog.logger.logDebug("update", "updateDetails $result")

                // The local image is dropped before saving the server result so the saved profile
                // images take its place.
                app.getUserDetails().remove("local_profile_image")
                result.save(app.getUserDetails())
                // Cleared last, only after the server accepted the update, so a failed attempt
                // leaves the change pending.
                app.getUserDetails().putBoolean("user_settings_changed", false)
            } else {
                AppLog.logger.logDebug("update", "updateDetails ${response.code()}")
            }
            DatingService.toResult(response.code())
        } catch (throwable: Throwable) {
            AppLog.logger.recordCrash(throwable)
            AppLog.logger.logError("login", "Error", throwable)
            // Errors are logged under the "login" tag even though this is the update worker.
            Result.retry()
        }
    }

    companion object {
        fun enqueue() {
            AppLog.logger.logDebug("update", "enqueuing a update work")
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
