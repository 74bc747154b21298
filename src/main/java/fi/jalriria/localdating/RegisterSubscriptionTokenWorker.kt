package fi.jalriria.localdating

import android.content.Context
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.billing.PurchaseResult
import com.logrocket.core.CustomEvent
import com.logrocket.core.SDK

/**
 * Worker that registers a subscription token at the backend
 */
class RegisterSubscriptionTokenWorker(
    context: Context,
    params: WorkerParameters
) : Worker(context, params) {

    /**
     * Builds on the same pattern as RedeemPurchaseTokenWorker. The token is stored under
     * "subscription_token", not "purchase_token".
     */
    companion object {

        /**
         * Tag for worker
         */
        private const val TAG = "register-subscription"

        /**
         * Enqueue one time worker
         *
         * @param skuId The sku id
         * @param purchaseToken The purchase token
         * @param requestCode The request code. See [PurchaseResultEvent]
         */
        fun enqueue(
            skuId: String,
            purchaseToken: String,
            requestCode: Int
        ) {
            // A request code is required here, while buildRequest alone defaults it to -1.
            AppLog.logDebug(TAG, "enqueuing a register subscription token work")

            val request = buildRequest(
                skuId = skuId,
                purchaseToken = purchaseToken,
                requestCode = requestCode
            )

            // Requests are not unique, so enqueuing the same token again registers it again.
            WorkManager.getInstance()
                .enqueue(request)
        }

        /**
         * Build new worker request
         *
         * @param skuId The sku id
         * @param purchaseToken The purchase token
         * @param requestCode The request code. See [PurchaseResultEvent]
         */
        fun buildRequest(
            skuId: String,
            purchaseToken: String,
            requestCode: Int = -1
        ): OneTimeWorkRequest = OneTimeWorkRequest.Builder(
            RegisterSubscriptionTokenWorker::class.java
        )
            .addTag(TAG)
            .addTag("loading_work_tag")
            .setInputData(
                Data.Builder()
                    .putString("sku_id", skuId)
                    .putString("subscription_token", purchaseToken)
                    .putInt("request_code", requestCode)
                    .build()
            )
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            )
            .build()
    }

    /**
     * Any exception, including a missing "sku_id" or "subscription_token", leads to Result.retry.
     */
    override fun doWork(): Result {
        try {
            AppLog.logDebug(TAG, "registering subscription token")

            val app = applicationContext as MainApplication

            // This must match the key written in buildRequest, or the null assertion throws.
            val skuId = inputData.getString("sku_id")!!

            // Send purchase token to backend
            val response = app.datingService
                .registerSubscriptionToken(
                    skuId = skuId,
                    token = inputData.getString("subscription_token")!!
                )
                .execute()

            // -1 matches the default in buildRequest.
            val requestCode = inputData.getInt("request_code", -1)

            // Unlike redeeming, the body is a list, so several items can be stored at once.
            // Nothing is consumed here.
            if (response.isSuccessful) {
                // Log event
                CustomEvent("SubscriptionComplete").apply {
                    put("productSku", skuId)

                    // Track to LogRocket
                    SDK.track(this)
                }

                // Place items to local db
                app.datingDao.insertItems(response.body()!!.map { it.toItem() })

                // Send purchase result event
                app.purchaseResultEvents.publish(
                    PurchaseResult(
                        requestCode = requestCode,
                        success = true
                    )
                )

                // Enqueue offers loader work when user becomes subscriber
                if (response.code() == 201) {
                    // Offers start loading only on 201. Other success codes store items and post
                    // the event but load no offers.
                    LoadOffersWorker.enqueue()
                    AppLog.logDebug(TAG, "was upgraded to subscriber! W00p")
                }
            } else if (response.code() != 410) {
                // Registration failed: refresh state and subscribe again
                app.refreshAll()
                // Every non-success status but 410 (token already registered; a refresh would
                // register it again) triggers a refresh and a new subscribe attempt with app.premiumSku.
                app.subscribe(app.premiumSku, requestCode, skuId, false)
            }

            // This runs for both branches, so the worker outcome still follows the status after
            // the resubscribe is started.
            return DatingService.toResult(response.code())
        } catch (throwable: Throwable) {
            AppLog.recordCrash(throwable)
            AppLog.logError("login", "Error", throwable)
            return Result.retry()
        }
    }
}
