package app.billing

import android.os.Handler
import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import fi.jalriria.iap.BillingUpdate
import fi.jalriria.iap.QueueEventListeners

interface PurchaseManager {

    val updateListeners: MutableList<((BillingUpdate) -> Unit)>
    val purchaseListeners: QueueEventListeners<BillingEvent>

    val productId: String

    /**
     * Starts a purchase of the given product.
     */
    fun purchase(productId: String, requestCode: Int = -1)

    /**
     * Starts a subscription to the given product.
     */
    fun subscribe(productId: String, requestCode: Int = -1)

    /**
     * Creates a LiveData that, while active, calls [update] with itself after a short delay
     * whenever a billing event or a purchase result arrives.
     */
    fun createUpdateLiveData(
            update: (MutableLiveData<Map<String, String>>) -> Unit
    ): LiveData<Map<String, String>> = HuaweiUpdateLiveData(this, update)
}

class HuaweiUpdateLiveData(
        private val manager: PurchaseManager,
        private val update: (MutableLiveData<Map<String, String>>) -> Unit
) : MutableLiveData<Map<String, String>>() {

    /**
     * True from posting an update until it runs; blocks further posts meanwhile.
     */
    private var pending: Boolean = false
    /**
     * Bound to the creating thread's looper, so construct on a thread with one.
     */
    private val handler = Handler()
    private val eventObserver = Callback<BillingEvent> {
        requestUpdate()
    }
    private val purchaseObserver: (BillingUpdate) -> Unit = { _ ->
        requestUpdate()
    }

    // Delay before a scheduled update runs
    private val delayMillis = 500L
    /**
     * Inside the runnable, this is the runnable, so the LiveData is captured here.
     */
    private val self = this

    override fun onActive() {
        Log.d("iap", "onActive")
        // Listeners are attached only while observed and removed in onInactive.
        manager.purchaseListeners.addListener(eventObserver)
        manager.updateListeners.add(purchaseObserver)

        // Refresh on every activation, so returning observers get fresh data.
        requestUpdate()

        super.onActive()
    }

    override fun onInactive() {
        Log.d("iap", "onInactive")
        manager.purchaseListeners.removeListener(eventObserver)
        manager.updateListeners.remove(purchaseObserver)

        super.onInactive()
    }

    /**
     * Request update. Rate limited internally.
     */
    fun requestUpdate() {
        scheduleUpdate()
    }


    /**
     * Events within 500 ms collapse into one update.
     */
    private fun scheduleUpdate() {
        if (!pending) {
            Log.d("iap", "Huawei API - not pending, scheduling update")
            handler.postDelayed(updateRunnable, delayMillis)
            pending = true
        }
    }

    private val updateRunnable = HuaweiUpdateRunnable()

    private inner class HuaweiUpdateRunnable : Runnable {
        override fun run() {
            Log.d("iap", "Huawei API - update")
            // Runs before clearing pending, so requests made during update are dropped.
            update(self)
            pending = false
        }
    }
}
