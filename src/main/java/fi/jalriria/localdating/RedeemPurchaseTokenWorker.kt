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
 * Worker that redeems a purchase token at the backend
 */
class RedeemPurchaseTokenWorker(
    context: Context,
    params: WorkerParameters
) : Worker(context, params) {

    companion object {

        /**
         * Tag for worker
         */
        private const val TAG = "redeem-purchase-token"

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
            // enqueue needs a request code. The -1 default in buildRequest is only for callers
            // that build the request themselves.
            AppLog.logDebug(TAG, "enqueuing a redeem purchase token work")

            val request = buildRequest(
                skuId = skuId,
                purchaseToken = purchaseToken,
                requestCode = requestCode
            )

            // Each call enqueues a separate request with no unique name, so redeeming the same
            // token twice queues two works.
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
            RedeemPurchaseTokenWorker::class.java
        )
            .addTag(TAG)
            .addTag("loading_work_tag")
            .setInputData(
                Data.Builder()
                    .putString("sku_id", skuId)
                    .putString("purchase_token", purchaseToken)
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
     * Any thrown error, including a missing input key or a non-App context, ends in retry. Only
     * DatingService.resultForStatus decides the final result from the HTTP status.
     */
    override fun doWork(): Result {
        try {
            AppLog.logDebug(TAG, "redeeming purchase token")

            val app = applicationContext as MainApplication

            // The key must match the one written in buildRequest. A missing value throws and falls
            // into the retry path.
            val skuId = inputData.getString("sku_id")!!

            // Send purchase token to backend
            val response = app.datingService
                .redeemPurchaseToken(
                    skuId = skuId,
                    token = inputData.getString("purchase_token")!!
                )
                .execute()

            // -1 is the same default buildRequest uses when no request code was given.
            val requestCode = inputData.getInt("request_code", -1)

            // Items are stored before the purchase is consumed and before the result event is
            // posted, so listeners see the item already in the db.
            if (response.isSuccessful) {

                // Place items to local db
                app.datingDao.insertItems(listOf(response.body()!!.toItem()))

                // Consume the purchased item
                app.consumePurchase(skuId)

                // Send purchase result event
                app.purchaseResultEvents.publish(
                    PurchaseResult(
                        requestCode = requestCode,
                        success = true
                    )
                )

                // Log event
                CustomEvent("PurchaseComplete").apply {
                    put("productSku", skuId)

                    // Track to LogRocket
                    SDK.track(this)
                }

            }
            else if (response.code() == 410 || response.code() == 400) {
                // Recover by consuming purchase and relaunching purchase flow
                app.consumePurchase(skuId)
                // After 410 or 400 the purchase is consumed and the purchase flow starts again
                // with the same request code. No failure event is posted.
                app.purchase(skuId, requestCode)
            }

            // This runs for every status, including 410 or 400 after recovery.
            return DatingService.toResult(response.code())
        } catch (throwable: Throwable) {
            AppLog.recordCrash(throwable)
            // Errors here are logged under the "login" tag, not TAG.
            AppLog.logError("login", "Error", throwable)
            return Result.retry()
        }
    }
}
