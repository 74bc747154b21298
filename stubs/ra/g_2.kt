// Stand-in for the in-app billing wrapper around Google Play Billing (ra.*): answers unpaid; only a test's recordPurchase/recordSubscription records a purchase.
package ra

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase

/**
 * Billing manager built as `g_2(context, consumable, nonConsumable, subscription skus, key, logging)`.
 * The licence key is only kept; nothing is checked with it and nothing opens purchases. A purchase
 * or subscribe flow ends as a cancelled purchase (h_2.onBillingError, USER_CANCELED, no purchases).
 */
class g_2(
    context: Context,
    private val consumableSkus: List<String>,
    private val nonConsumableSkus: List<String>,
    private val subscriptionSkus: List<String>,
    private val licenseKey: String?,
    private val enableLogging: Boolean
) {
    private val purchaseListeners = mutableListOf<i_2>()
    private val subscriptionListeners = mutableListOf<k_2>()
    private val service = a_2()
    private val main = Handler(Looper.getMainLooper())

    init {
        current = this
        // Connected: the prices of the known SKUs go to the listeners registered by then.
        main.post {
            val inAppPrices = (consumableSkus + nonConsumableSkus).associateWith { BillingClient.PRICE }
            val subsPrices = subscriptionSkus.associateWith { BillingClient.PRICE }
            purchaseListeners.toList().forEach { it.onPricesLoaded(inAppPrices) }
            subscriptionListeners.toList().forEach { it.onPricesLoaded(subsPrices) }
        }
    }

    /** Adds a purchase listener. */
    fun a(listener: i_2) {
        purchaseListeners.add(listener)
    }

    /** Adds a subscription listener. */
    fun b(listener: k_2) {
        subscriptionListeners.add(listener)
    }

    /** The billing service: its client and its error listeners. */
    fun c(): a_2 = service

    /** Buys an in-app product: ends as cancelled. */
    fun d(activity: Activity, sku: String) {
        cancelFlow()
    }

    /** Subscribes: ends as cancelled. */
    fun e(activity: Activity, sku: String) {
        cancelFlow()
    }

    private fun cancelFlow() {
        main.post {
            val result = com.android.billingclient.api.i_2(
                com.android.billingclient.api.i_2.USER_CANCELED, "Purchase cancelled"
            )
            service.errorListeners.toList().forEach { it.onBillingError(result, null) }
        }
    }

    private fun record(subscription: Boolean, sku: String, token: String) {
        service.v().record(if (subscription) "subs" else "inapp", sku, token)
        val info = c_2(sku, token)
        if (subscription) {
            subscriptionListeners.toList().forEach { it.onSubscriptionPurchased(info) }
        } else {
            purchaseListeners.toList().forEach { it.onProductPurchased(info) }
        }
    }

    companion object {
        private var current: g_2? = null

        /**
         * For tests only: records an owned in-app purchase of [sku] on the billing manager built
         * last and tells its purchase listeners (onProductPurchased).
         */
        @JvmStatic
        fun recordPurchase(sku: String, token: String) {
            checkNotNull(current) { "no billing manager" }.record(false, sku, token)
        }

        /**
         * For tests only: records an owned subscription to [sku] on the billing manager built last
         * and tells its subscription listeners (onSubscriptionPurchased).
         */
        @JvmStatic
        fun recordSubscription(sku: String, token: String) {
            checkNotNull(current) { "no billing manager" }.record(true, sku, token)
        }
    }
}

/** The billing service behind the manager: `v()` the client, `I(listener)` adds an error listener. */
class a_2 internal constructor() {
    internal val errorListeners = mutableListOf<h_2>()
    private val client = BillingClient()

    fun v(): BillingClient = client

    fun I(listener: h_2) {
        errorListeners.add(listener)
    }
}

/** Purchase info handed to the listeners: `a()` the purchase token, `b()` the SKU. */
class c_2(private val sku: String, private val purchaseToken: String) {
    fun a(): String = purchaseToken
    fun b(): String = sku
    override fun toString() = "PurchaseInfo(sku=$sku, purchaseToken=$purchaseToken)"
}

/** Billing error listener. */
interface h_2 {
    fun onBillingError(billingResult: com.android.billingclient.api.i_2, list: List<Purchase>?)
}

/** In-app purchase listener. */
interface i_2 {
    fun onPricesLoaded(iapKeyPrices: Map<String, String>)
    fun onProductPurchased(purchaseInfo: c_2)
    fun onProductRestored(purchaseInfo: c_2)
}

/** Subscription listener. */
interface k_2 {
    fun onPricesLoaded(iapKeyPrices: Map<String, String>)
    fun onSubscriptionPurchased(purchaseInfo: c_2)
    fun onSubscriptionRestored(purchaseInfo: c_2)
}
