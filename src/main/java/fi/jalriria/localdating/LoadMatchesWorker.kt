/*
 * Fetches matches and stores them. doWork reads the newest stored match and passes its id to the
 * matches call. saveMatches converts each response and inserts it, showing notifications except on
 * the first load, whose matches are marked opened instead of not seen. A preference flag tracks
 * that first load and is cleared after a successful save. ForceMatchWorker also uses saveMatches
 * for a single match.
 */
package fi.jalriria.localdating

import android.content.Context
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.Worker
import androidx.work.WorkerParameters

class LoadMatchesWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    companion object {

        fun saveMatches(
            mainApplication: MainApplication,
            matchesResponses: List<MatchResponse>,
            fetchType: FetchType = FetchType.IN_ORDER,
            isFirstLoad: Boolean = false
        ) {
            // Example: with isFirstLoad true, each match gets ViewState.OPENED and the callback
            // shows nothing. With false, each match gets NOT_SEEN, and showNotification runs for
            // every match the DAO hands to the callback.
            mainApplication.datingDao.insertMatches(matchesResponses.map { it.toMatch(if (isFirstLoad) ViewState.OPENED else ViewState.NOT_SEEN, fetchType) }) { match ->
                // no notifications for matches fetched on the very first load
                if (!isFirstLoad) {
                    match.showNotification(mainApplication)
                }
            }
        }

        fun buildRequest(): OneTimeWorkRequest {
            return OneTimeWorkRequestBuilder<LoadMatchesWorker>()
                .addTag("matches")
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
            AppLog.logDebug("matches", "loading matches")
            val mainApplication = applicationContext as MainApplication
            val dao = mainApplication.datingDao
            // This is null when no match is stored yet, so the first request sends a null id.
            val latestMatch = dao.getLatestMatch()

            val preferences = mainApplication.preferences
            // The flag defaults to true while the key has never been written.
            val isFirstLoad = preferences.getBoolean("matches_first_load", true)

            val response = mainApplication.datingService.matches(latestMatch?.id).execute()

            if (response.isSuccessful) {
                val matches = response.body()!!
                AppLog.logDebug("matches", "offers $matches")
                saveMatches(mainApplication, matches, FetchType.IN_ORDER, isFirstLoad)
                // The flag is cleared only once the matches are stored, so a failed or retried
                // first load still counts as first.
                preferences.edit().putBoolean("matches_first_load", false).apply()
            }

            // Whether or not the call succeeded, the result comes from the status code alone.
            DatingService.resultFor(response.code())
        } catch (throwable: Throwable) {
            AppLog.recordCrash(throwable)
            AppLog.logError("login", "Error", throwable)
            Result.retry()
        }
    }
}
