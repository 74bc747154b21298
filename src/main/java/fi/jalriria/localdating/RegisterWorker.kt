/*
 * Runs a one-off background registration of the signed-in user with the server. `enqueue` cancels
 * any queued or running register work and queues a new request that waits for a network
 * connection. `doWork` gets a Firebase ID token, uploads the profile images, keeps the valid photo
 * candidates, and may post the log history. It then calls `register` with the profile fields
 * stored in `userDetails`. On success the response body is saved back into `userDetails` and
 * `onLogin` is told whether the profile id changed; any thrown error is recorded and the work is
 * retried.
 */
package fi.jalriria.localdating

import android.content.Context
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkRequest
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth
import app.dating.ui.isPhotoId
import app.dating.ui.logAnalyticsEvent
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Response

class RegisterWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    companion object Enqueuer {
        fun enqueue() {
            AppLog.logDebug("register", "enqueuing a register work")
            val workManager = WorkManager.getInstance()
            // Cancelling by the "register" tag first means repeated calls replace the earlier work
            // instead of stacking registrations.
            workManager.cancelAllWorkByTag("register")

            // The "loading_work_tag" tag is also added by the respond-to-liker and
            // respond-to-offer workers, so all three can be looked up through one tag.
            val registerWorkRequest: WorkRequest =
                OneTimeWorkRequest.Builder(RegisterWorker::class.java)
                    .addTag("register")
                    .addTag("loading_work_tag")
                    .setConstraints(
                        Constraints.Builder()
                            .setRequiredNetworkType(NetworkType.CONNECTED).build()
                    )
                    .build()
            workManager.enqueue(registerWorkRequest)
        }
    }

    override fun doWork(): Result {
        AppLog.logDebug("register", "RegisterWorker.doWork")
        return try {
            // With no signed-in user the work asks to be retried rather than failing, so it runs
            // again later.
            val user = FirebaseAuth.getInstance().currentUser ?: return Result.retry()
            val app = applicationContext as MainApplication
            val idToken =
                Tasks.await(user.getIdToken(false)).token!!
            val userDetails = app.userDetails
            // Read before registering so it can be compared with the id the response saves.
            val earlierProfileId = userDetails.getString("profile_id")
            // A failed image upload ends this work for good with failure; it is not retried.
            if (!app.uploadProfileImages()) {
                return Result.failure()
            }
            val candidates = app.userDetails.getCandidates("profile_images_candidates")
            // Only candidates marked valid whose image is a photo id are kept; a missing candidate
            // list gives an empty list, so `photos` is sent as "". Example: [A valid photo, B
            // invalid, C valid non-photo] gives [A's image].
            val photoIds = candidates
                ?.filter { candidate -> candidate.valid == true && candidate.image?.isPhotoId() == true }
                ?.mapNotNull { photoCandidate -> photoCandidate.image } ?: emptyList()

            AppLog.logDebug("register", "registering with photoIds $photoIds")

            // Without an e-mail the collected log history is sent to the server
            if(userDetails.getString("email") == null) {
                app.httpClient.newCall(
                    Request.Builder()
                        .url(app.baseUrl + "/logs")
                        .post(
                            AppLog.logHistory.joinToString("\n").toRequestBody("text/plain".toMediaType())
                        ).build()
                ).execute().close()
            }

            // A missing name makes `!!` throw, which the catch below turns into a retry.
            val registerCall = app.datingService.register(
                firebaseToken = idToken,
                minAge = userDetails.getInt("age_range_min"),
                maxAge = userDetails.getInt("age_range_max"),
                distance = userDetails.getFloat("distance_max"),
                matchGender = (if (userDetails.getBoolean("interested_in_man")) Gender.MALE else Gender.FEMALE).ordinal,
                name = userDetails.getString("name")!!,
                birthDate = BaseDatingApplication.dateFormat.format(userDetails.getDate("birth_date")),
                gender = (if (userDetails.getBoolean("is_man")) Gender.MALE else Gender.FEMALE).ordinal,
                email = userDetails.getString("email") ?: "",
                emailConsent = userDetails.getBoolean("accept_email"),
                photos = photoIds.joinToString(","),
                description = userDetails.getString("description") ?: ""
            )
            // `execute` runs the call synchronously on this worker thread.
            val response: Response<AuthenticationResponse> = registerCall.execute()
            if (response.isSuccessful) {
                applicationContext.logAnalyticsEvent("authorized")
                applicationContext.logAnalyticsEvent("registered")
                AppLog.logDebug("register", "register succesful")
                response.body()?.save(userDetails)
                AppLog.logDebug("register", "details saved")
                // True when the profile id changed, for example null before registering and a new
                // id after.
                app.onLogin(earlierProfileId != userDetails.getString("profile_id"))
            }
            // Every HTTP code, success or not, is mapped to the work result here.
            DatingService.toResult(response.code())
        } catch (e: Throwable) {
            AppLog.recordCrash(e)
            AppLog.logError("login", "Error", e)
            Result.retry()
        }
    }


}
