package fi.jalriria.localdating

import android.content.Intent
import app.billing.PurchaseResult
import app.dating.ui.showRatingDialog
import com.google.gson.Gson
import fi.jalriria.iap.QueueEventListeners
import resources.BuildConfig
import resources.R
import unnamed.runOnMainThread
import java.text.SimpleDateFormat
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * The application named in the manifest. It supplies the backend URL, the billing key and the
 * purchase result stream to the base classes; everything else lives in BaseDatingApplication.
 */
typealias App = MainApplication

class MainApplication : BaseDatingApplication() {

    /**
     * Read from the setting on every use, so a value set before the start is the one used.
     */
    override val baseUrl: String
        get() = BuildConfig.BASE_URL

    /**
     * No licence key is configured; billing is handed none.
     */
    override val billingKey: String? = null

    override val purchaseResultEvents: QueueEventListeners<PurchaseResult> = QueueEventListeners()

    /**
     * The product a purchase defaults to: the premium subscription.
     */
    override val productId: String
        get() = premiumSku

    fun setDatingOnboarded(onboarded: Boolean) {
        // apply writes asynchronously, but the new value is readable from preferences at once.
        preferences.edit().putBoolean("dating_onboarded", onboarded).apply()
    }

    /**
     * Once onboarding has been seen, the guide cards are added (only the first time, see
     * addGuideItems).
     */
    fun initializeAppIfNeeded() {
        if (preferences.getBoolean("dating_onboarded", false)) {
            addGuideItems()
        }
    }

    /**
     * The offers the user has answered (liked, noped or super liked), guide cards left out. Room
     * does not read on the main thread, so the count is read on a background thread while the
     * caller waits.
     */
    val swipeCount: Int
        get() {
            var count = 0
            // join waits for the thread, so the count is complete when returned.
            thread {
                // Compared by ordinal, matching how these enums are stored in the rows.
                count = datingDao.getAllOffers().count {
                    it.offerCause != OfferCause.GUIDE.ordinal && it.response != SwipeChoice.NONE.ordinal
                }
            }.join()
            return count
        }

    /**
     * Opens the buy wall; callable from any thread, for example from a worker.
     */
    fun showSolnezo() {
        // NEW_TASK is required to start an activity from a non-activity context.
        startActivity(SolneZoActivity.newIntent(this).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /**
     * Called after each like. From the third day after install, the rating dialog is shown once,
     * over the current activity.
     */
    fun checkRateTime() {
        val activity = getActivityHolder().getCurrentActivity()
        // Example: installed on day 0, a like on day 2 returns here; from day 3 the dialog can
        // appear.
        if (activity == null || activity.isFinishing || preferences.getBoolean("rating_shown", false) ||
            System.currentTimeMillis() - installedAtMs < TimeUnit.DAYS.toMillis(3)
        ) {
            return
        }
        // Marked shown before the dialog opens, so it is never offered twice.
        preferences.edit().putBoolean("rating_shown", true).apply()
        // Callers may be on any thread; the dialog must be built on the main one.
        runOnMainThread {
            showRatingDialog(activity, false, false, R.string.rating_feedback_title, R.string.rating_feedback_hint) { feedback ->
                AppLog.logDebug("LocalDating", "rating feedback: $feedback")
            }
        }
    }

    override fun onCreate() {
        // Set before super.onCreate so appContext works in code the base start runs.
        instance = this
        super.onCreate()
    }

    companion object {
        private lateinit var instance: MainApplication

        val gson: Gson
            get() = BaseDatingApplication.gson

        fun dateFormat(): SimpleDateFormat = BaseDatingApplication.dateFormat

        /**
         * The running application; available once its onCreate has started.
         */
        fun appContext(): MainApplication = instance
    }
}
