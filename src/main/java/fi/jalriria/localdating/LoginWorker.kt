package fi.jalriria.localdating

import android.content.Context
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.dating.ui.logAnalyticsEvent
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth
import retrofit2.Response
import java.util.UUID

/**
 * Logs the signed-in user in with their ID token and stores the access token and match
 * configuration the server answers; runs once network is connected. A user the server does not
 * know gets a non-2xx answer, so the work ends without an access token and the app registers.
 */
class LoginWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    companion object {
        /**
         * Returns the work id so MainActivity can tell when this login has finished.
         */
        fun enqueue(): UUID {
            AppLog.logDebug("login", "enqueuing a login work")
            val loginWorkRequest = OneTimeWorkRequest.Builder(LoginWorker::class.java)
                .addTag("login")
                .addTag("loading_work_tag")
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED).build()
                )
                .build()
            WorkManager.getInstance().enqueue(loginWorkRequest)
            // The id exists before the work runs, so observers can subscribe at once.
            return loginWorkRequest.id
        }
    }

    override fun doWork(): Result {
        AppLog.logDebug("login", "LoginWorker.doWork")
        return try {
            // Without a signed-in user there is nobody to log in.
            val user = FirebaseAuth.getInstance().currentUser ?: return Result.failure()
            val app = applicationContext as MainApplication
            // getIdToken(false) may give a cached token; Tasks.await blocks, which is allowed on
            // the worker's background thread. A null token throws and retries.
            val idToken = Tasks.await(user.getIdToken(false)).token!!
            val userDetails = app.userDetails
            // Read before saving, so onLogin can tell whether another profile logged in.
            val earlierProfileId = userDetails.getString("profile_id")

            val response: Response<AuthenticationResponse> = app.datingService.login(idToken).execute()
            if (response.isSuccessful) {
                applicationContext.logAnalyticsEvent("authorized")
                AppLog.logDebug("login", "login succesful")
                // A null body skips the save, yet onLogin still runs with the profile id
                // unchanged, so it reports no switch.
                response.body()?.save(userDetails)
                // True when the stored profile id changed, including from none to one on a first
                // login.
                app.onLogin(earlierProfileId != userDetails.getString("profile_id"))
            } else {
                AppLog.logDebug("login", "login answered ${response.code()}")
            }
            DatingService.toResult(response.code())
        } catch (e: Throwable) {
            AppLog.recordCrash(e)
            AppLog.logError("login", "Error", e)
            // Token, network and parse errors all end in a retry rather than failure.
            Result.retry()
        }
    }
}
