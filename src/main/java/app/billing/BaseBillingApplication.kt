/*
 * An abstract Android Application that builds one billing manager in onCreate, registers itself on
 * it as a callback, and passes its outcomes on to app code. purchase and subscribe hand the
 * current activity and the sku to the manager through whenResumed, and record the request code,
 * sku and type so that later callbacks can tag their events. Successes are published as
 * BillingEvent on purchaseListeners, and failures as PurchaseResult plus ERROR events. Every
 * change also pings updateListeners, and the two inner LiveData classes re-query sku details on
 * each ping while they are active.
 */
package app.billing

import android.app.Application
import android.content.Intent
import android.util.Log
import android.widget.Toast
import androidx.lifecycle.LiveData
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.j_2
import com.android.billingclient.api.p_2
import fi.jalriria.iap.BillingStatus
import fi.jalriria.iap.BillingType
import fi.jalriria.iap.BillingUpdate
import fi.jalriria.iap.QueueEventListeners
import ra.c_2
import ra.g_2
import ra.h_2
import ra.i_2
import ra.k_2
import unnamed.whenResumed

abstract class BaseBillingApplication : Application(), PurchaseManager, i_2, k_2, h_2 {
    /**
     * pendingType and pendingSku are only set inside the whenResumed blocks after the manager
     * call, so they stay null until the first request gets that far, and afterwards they keep the
     * values of the most recent request.
     */
    private var pendingType: BillingType? = null
    private var pendingSku: String? = null
    /**
     * This stays null until onCreate runs. Every later use goes through a safe call, so calls made
     * while it is null are skipped silently, except in purchase and subscribe, which show a toast
     * instead.
     */
    private var billingManager: g_2? = null

    protected val defaultActivityHolder = CurrentActivityTracker()

    private val purchaseEvents = QueueEventListeners<BillingEvent>()
    override val purchaseListeners: QueueEventListeners<BillingEvent> = QueueEventListeners()

    /**
     * Subclasses supply this queue; onBillingError is the only code here that publishes to it.
     */
    abstract val purchaseResultEvents: QueueEventListeners<PurchaseResult>

    /**
     * Passed unchanged as the fifth constructor argument of the billing manager; null is allowed.
     */
    abstract val billingKey: String?

    abstract fun getActivityHolder(): CurrentActivityTracker
    /**
     * The three sku lists are read once, in onCreate, and handed to the manager's constructor, so
     * changes to what they return later do not reach it.
     */
    abstract fun getConsumableSkus(): List<String>
    abstract fun getNonConsumableSkus(): List<String>
    abstract fun getSubscriptionSkus(): List<String>

    override fun onCreate() {
        super.onCreate()

        val billingClient = g_2(
                this,
                getConsumableSkus(),
                getNonConsumableSkus(),
                getSubscriptionSkus(),
                billingKey,
                true
        ).apply {
            a(this@BaseBillingApplication)
            b(this@BaseBillingApplication)
            c().I(this@BaseBillingApplication)
        }
        billingManager = billingClient


        refreshPurchases()
    }

    /**
     * The base version only re-runs the purchase queries; overrides can refresh more.
     */
    open fun refreshAll() {
        refreshPurchases()
    }

    /**
     * Every notifier iterates a toList() copy of this list, so a listener may add or remove
     * listeners during dispatch, as the LiveData classes do, without a
     * ConcurrentModificationException.
     */
    private val transactionListeners = mutableListOf<(BillingUpdate) -> Unit>()
    override val updateListeners: MutableList<(BillingUpdate) -> Unit>
        get() = transactionListeners


    /**
     * Holds -1 until the first purchase or subscribe call. Each event published below carries
     * whatever value is current at that moment, so two overlapping requests both report the latest
     * code.
     */
    private var pendingRequestCode: Int = -1

    override fun purchase(sku: String, requestCode: Int) {
        Log.d("gplay", "purchasing $sku onResume")
        // The request code is stored before the activity is checked, so it is overwritten even
        // when no purchase starts because there is no current activity or it is not a LifecycleOwner.
        pendingRequestCode = requestCode
        getActivityHolder().getCurrentActivity()?.let { activity ->
            if (activity is LifecycleOwner) {
                // The sku and type are recorded only after d has been called on an existing
                // manager. Without a manager the user sees a toast and the pending fields keep
                // their earlier values.
                activity.whenResumed {
                    Log.d("gplay", "onResumed, subscribing")
                    billingManager?.let {
                        it.d(activity, sku)
                        pendingSku = sku
                        pendingType = BillingType.ITEM
                    } ?: run {
                        Toast.makeText(activity, "Try again later..", Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
    }

    /**
     * Publishes a SUCCESS event built from b() and a() of the purchase info and the stored request
     * code, then pings every update listener so that active sku LiveData objects re-query.
     */
    override fun onProductPurchased(purchaseInfo: c_2) {
        Log.d("gplay", "onProductPurchased $purchaseInfo")
        purchaseListeners.publish(BillingEvent(BillingType.ITEM, purchaseInfo.b(), purchaseInfo.a(), pendingRequestCode, status = BillingStatus.SUCCESS))
        updateListeners.toList().forEach {
            it.invoke(BillingUpdate.TRANSACTIONS)
        }
        Log.d("gplay", "onProductPurchased $purchaseInfo")
    }

    /**
     * A restore publishes no BillingEvent; it only pings the update listeners.
     */
    override fun onProductRestored(purchaseInfo: c_2) {
        updateListeners.toList().forEach {
            it.invoke(BillingUpdate.TRANSACTIONS)
        }
    }

    /**
     * Follows the same flow as purchase, but calls e and records SUBSCRIPTION as the pending type.
     */
    override fun subscribe(sku: String, requestCode: Int) {
        pendingRequestCode = requestCode
        Log.d("gplay", "subscribing onResume")
        getActivityHolder().getCurrentActivity()?.let { activity ->
            if (activity is LifecycleOwner) {
                activity.whenResumed {
                    Log.d("gplay", "onResumed, subscribing")
                    billingManager?.let {
                        it.e(activity, sku)
                        pendingSku = sku
                        pendingType = BillingType.SUBSCRIPTION
                    } ?: run {
                        Toast.makeText(activity, "Try again later..", Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
    }

    /**
     * Mirrors onProductPurchased, with the type set to SUBSCRIPTION.
     */
    override fun onSubscriptionPurchased(purchaseInfo: c_2) {
        Log.d("gplay", "onSubscriptionPurchased $purchaseInfo")
        purchaseListeners.publish(BillingEvent(BillingType.SUBSCRIPTION, purchaseInfo.b(), purchaseInfo.a(), pendingRequestCode, status = BillingStatus.SUCCESS))
        updateListeners.toList().forEach {
            it.invoke(BillingUpdate.TRANSACTIONS)
        }
        Log.d("gplay", "onSubscriptionPurchased $purchaseInfo")
    }

    override fun onSubscriptionRestored(purchaseInfo: c_2) {
        updateListeners.toList().forEach {
            it.invoke(BillingUpdate.TRANSACTIONS)
        }
    }

    /**
     * A failed PurchaseResult is published only once a request has reached the manager; while
     * pendingType is null nothing goes to purchaseResultEvents. Each sku of each listed purchase
     * then gets an ERROR event with a null second value. For example, one purchase listing skus
     * "a" and "b" yields two events, and a null list yields none.
     */
    override fun onBillingError(billingResult: com.android.billingclient.api.i_2, list: List<Purchase>?) {
        if (pendingType == BillingType.SUBSCRIPTION) {
            purchaseResultEvents.publish(PurchaseResult(pendingRequestCode, false))
        } else if (pendingType == BillingType.ITEM) {
            purchaseResultEvents.publish(PurchaseResult(pendingRequestCode, false))
        }
        Log.d("gplay", "publishing billing error $billingResult $list")
        list?.forEach { dummyPurchase ->
            dummyPurchase.j().forEach { sku ->
                purchaseListeners.publish(BillingEvent(pendingType, sku, null, pendingRequestCode, status = BillingStatus.ERROR))
            }
        }
    }

    override fun onPricesLoaded(iapKeyPrices: Map<String, String>) {
    }

    /**
     * The default reports the result as not handled.
     */
    open fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        return false
    }

    /**
     * Consuming takes two asynchronous steps. First g queries owned "inapp" purchases; then, in
     * its callback, the first purchase whose j() list contains skuId has its h() value put into
     * params built through j_2, which are passed to b. If no purchase matches, nothing happens,
     * and the local listener only logs the response.
     */
    open fun consumePurchase(skuId: String) {
        class ConsumeResponseListener : com.android.billingclient.api.k_2 {
            override fun a(result: com.android.billingclient.api.i_2, something: String) {
                Log.d("gplay", "onConsumeResponse $result $something")
            }
        }
        billingManager?.c()?.v()?.g("inapp", object : com.android.billingclient.api.l_2 {
            override fun a(result: com.android.billingclient.api.i_2, purchases: MutableList<Purchase>) {
                Log.d("gplay", "onQueryPurchasesResponse $result $purchases")
                purchases.find { purchase ->
                    skuId in purchase.j()
                }?.let { purchaseToConsume ->
                    billingManager?.c()?.v()?.b(j_2.b().b(purchaseToConsume.h()).a(), ConsumeResponseListener())
                }
            }
        })
    }

    /**
     * @return live data with map of (key: sku -> value: purchase token) of the owned subscriptions
     */
    open fun querySubsPrices(skuIds: List<String>): LiveData<Map<String, String>> {
        // Each "subs" purchase returned by f adds one pair per sku it lists, mapped to its h()
        // value. toMap keeps the last pair when a sku appears twice, and a null anywhere in the
        // chain sets the value to null.
        return createUpdateLiveData {

            it.setValue(billingManager?.c()?.v()?.f("subs")?.b()?.flatMap { purchase ->
                purchase.j().mapNotNull { sku ->
                    sku to purchase.h()
                }
            }?.toMap())
        }
    }

    /**
     * Works like querySubsPrices, but reads "inapp" purchases.
     */
    open fun queryInAppPrices(skuIds: List<String>): LiveData<Map<String, String>> {
        return createUpdateLiveData {

            it.setValue(billingManager?.c()?.v()?.f("inapp")?.b()?.flatMap { purchase ->
                purchase.j().mapNotNull { sku ->
                    sku to purchase.h()
                }
            }?.toMap())
        }
    }

    /**
     * Each call creates a new LiveData, and no query runs until it gets an active observer.
     */
    open fun queryInAppSkuDetails(sku: String): LiveData<SkuDetails> {
        return InAppSkuLiveData(sku)
    }

    open fun querySubsSkuDetails(sku: String): LiveData<SkuDetails> {
        return SubsSkuLiveData(sku)
    }

    /**
     * queryPurchases is handed to runInBackground rather than called directly here.
     */
    fun refreshPurchases() {
        unnamed.runInBackground {
            queryPurchases()
        }
    }

    fun queryPurchases() {
        // The query results are not kept; listeners are told to refresh instead
        billingManager?.c()?.v()?.f("inapp")
        billingManager?.c()?.v()?.f("subs")

        // The ping runs even when the manager is null, so listeners still refresh.
        updateListeners.toList().forEach {
            it.invoke(BillingUpdate.TRANSACTIONS)
        }
    }

    /**
     * Holds the details of one subscription sku and keeps them current while it is observed.
     */
    inner class SubsSkuLiveData(
            private val sku: String
    ) : MutableLiveData<SkuDetails>() {

        /**
         * The listener is kept in a field so that onInactive removes the very instance that was
         * added; a new lambda would not match in remove.
         */
        private val purchaseListener: (BillingUpdate) -> Unit = {
            Log.d("gplay", "listener fired")
            updateSkuDetails()
        }

        /**
         * Builds params holding only this sku with type "subs" and passes them to h together with
         * a callback. The callback sets a value only when a returned detail's n() equals the sku,
         * so an empty or null result leaves the previous value in place.
         */
        private fun updateSkuDetails() {
            Log.d("gplay", "updateSkuDetails $sku")
            billingManager?.c()?.v()?.apply {
                val skuDetailsQueryParams = com.android.billingclient.api.o_2
                        .c()
                        .b(listOf(sku))
                        .c("subs")
                        .a()
                val skuDetailsResponseListener = p_2 { r, sdl ->
                    sdl?.find { skuDetails ->
                        skuDetails.n() == sku
                    }?.let {
                        // The six getters feed the SkuDetails constructor in this order, so its
                        // parameter order must match.
                        val skuDetails = SkuDetails(it.n(), it.k(), it.b(), it.o(), it.d(), it.g())
                        setValue(skuDetails)
                    }
                }
                h(skuDetailsQueryParams, skuDetailsResponseListener)
            }

        }

        override fun onActive() {
            Log.d("gplay", "onActive")
            // While this live data is active, every BillingUpdate triggers a fresh details query.
            // The listener is removed in onInactive() so inactive observers are not refreshed and the
            // Application does not hold on to them.
            updateListeners.add(purchaseListener)
            updateSkuDetails()
            super.onActive()
        }

        /**
         * After removal, pings no longer refresh this object, and the last value is kept.
         */
        override fun onInactive() {
            Log.d("gplay", "onInactive")
            updateListeners.remove(purchaseListener)
            super.onInactive()
        }
    }

    /**
     * Behaves like SubsSkuLiveData, but queries type "inapp".
     */
    inner class InAppSkuLiveData(
            private val sku: String
    ) : MutableLiveData<SkuDetails>() {

        private val purchaseListener: (BillingUpdate) -> Unit = {
            Log.d("gplay", "listener fired")
            updateSkuDetails()
        }

        private fun updateSkuDetails() {
            Log.d("gplay", "updateSkuDetails $sku")
            billingManager?.c()?.v()?.apply {
                val skuDetailsQueryParams = com.android.billingclient.api.o_2
                        .c()
                        .b(listOf(sku))
                        .c("inapp")
                        .a()
                val skuDetailsResponseListener = p_2 { r, sdl ->
                    sdl?.find { skuDetails ->
                        skuDetails.n() == sku
                    }?.let {
                        val skuDetails = SkuDetails(it.n(), it.k(), it.b(), it.o(), it.d(), it.g())
                        setValue(skuDetails)
                    }
                }
                h(skuDetailsQueryParams, skuDetailsResponseListener)
            }
        }

        /**
         * The listener is registered before the first query, so a ping that arrives while the
         * query runs also triggers a refresh.
         */
        override fun onActive() {
            Log.d("gplay", "onActive")
            updateListeners.add(purchaseListener)
            updateSkuDetails()
            super.onActive()
        }

        override fun onInactive() {
            Log.d("gplay", "onInactive")
            updateListeners.remove(purchaseListener)
            super.onInactive()
        }
    }

}
