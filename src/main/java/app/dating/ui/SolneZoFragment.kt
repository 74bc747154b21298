/*
 * Paywall fragment that fills the hooks of the base app.solnezo.SolneZoFragment with this app's
 * texts, icons, product ids and MainApplication billing calls. Its config exposes the SKU ids, and
 * observeSubscriptionStatus reads the weekly and yearly ids to query prices and derive a
 * subscription state. Purchases go through purchase or subscribe, and onPurchaseFinished decides
 * where the user lands. Most hooks reach the application through a safe cast of the context and
 * return null or do nothing when the fragment is detached.
 */
package app.dating.ui

import android.app.Activity
import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.Observer
import app.billing.SkuDetails
import app.solnezo.SolneZoFragment.SolneZoConfig
import fi.jalriria.iap.SubscriptionStatus
import fi.jalriria.localdating.AppLog
import fi.jalriria.localdating.SolneZoActivity
import fi.jalriria.localdating.MainApplication
import resources.DrawableRes
import resources.StringIds

class SolneZoFragment : app.solnezo.SolneZoFragment(), ToolbarHost {

    /**
     * Getters run on every access, so the SKU ids follow the application's current values; fixed
     * ids such as "premium_1" are used only when there is no context.
     */
    private val subscriptionTypeDetails: SolneZoConfig = object : SolneZoConfig {

        override val title: Int get() = StringIds.solneZoTitle

        // Each pair is an icon drawable and its feature text, in display order.
        override val perks: List<Pair<Int, Int>>
            get() = listOf(
                DrawableRes.iconFirst to StringIds.featureFirst,
                DrawableRes.iconSecond to StringIds.featureSecond,
                DrawableRes.iconThird to StringIds.featureThird
            )


        override val iconRes: Int
            get() = DrawableRes.iconHeader

        override val oneTimeSku: String
            get() = (context?.applicationContext as? MainApplication)?.oneTimePremiumSku
                ?: "one_time_premium_1"

        override val weeklySku: String
            get() = (context?.applicationContext as? MainApplication)?.premiumSku
                ?: "premium_1"

        override val yearlySku: String
            get() = (context?.applicationContext as? MainApplication)?.premiumYearlySku
                ?: "premium_yearly_1"

    }

    /**
     * The fullUrl string is passed as the format argument of the privacy and terms resources.
     */
    override val privacyUrl: String
        get() = getString(StringIds.privacyUrl, getString(StringIds.fullUrl))

    override val termsUrl: String
        get() = getString(StringIds.tosUrl, getString(StringIds.fullUrl))


    override val config: SolneZoConfig
        get() = subscriptionTypeDetails

    override fun hideToolbar() {
    }

    override fun observeSku(sku: String): LiveData<SkuDetails>? {
        return (context?.applicationContext as? MainApplication)?.querySubsSkuDetails(sku)
    }

    /**
     * The plain path calls purchase while the trial path below calls subscribe; both are skipped
     * when detached.
     */
    override fun onSubscribe(productId: String) {
        (context?.applicationContext as? MainApplication)?.purchase(productId)
    }

    override fun onSubscribeWithTrial(productId: String) {
        (context?.applicationContext as? MainApplication)?.subscribe(productId)
    }

    override fun observeOneTimeSku(sku: String): LiveData<SkuDetails>? {
        return (context?.applicationContext as? MainApplication)?.queryInAppSkuDetails(sku)
    }

    /**
     * Unlike the other hooks it uses requireContext and an unchecked cast, so it must run while
     * attached; the status stream follows the price query for the weekly and yearly ids only.
     */
    override fun observeSubscriptionStatus(subscriptionTypeDetails: SolneZoConfig): LiveData<SubscriptionStatus> {
        val outputData = MediatorLiveData<SubscriptionStatus>()
        outputData.addSource(
            (requireContext().applicationContext as MainApplication).querySubsPrices(
                listOf(
                    subscriptionTypeDetails.weeklySku, subscriptionTypeDetails.yearlySku
                )
            ), SolneZoFragment.SubscriptionObserver(outputData)
        )
        return outputData
    }

    override fun observeLocalizedPrices(skuIds: List<String>): LiveData<Map<String, String>>? {
        return (context?.applicationContext as? MainApplication)?.queryInAppPrices(
            skuIds
        )
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Only logs; no toolbar details are sent from here.
        AppLog.logDebug("SolneZo", "posting toolbarDetails")
    }

    /**
     * Inside SolneZoActivity the result code is handed back and the activity closes; anywhere else
     * only this fragment's back-stack entry is popped.
     */
    override fun onPurchaseFinished(success: Boolean) {
        // Checked before the pop, so an activity launched for a result gets RESULT_OK or
        // RESULT_CANCELED and closes instead of popping a back-stack entry.
        if (activity is SolneZoActivity) {
            activity?.run {
                setResult(if (success) Activity.RESULT_OK else Activity.RESULT_CANCELED)
                finish()
            }
            return
        }
        (activity as AppCompatActivity?)?.supportFragmentManager?.popBackStack()
    }

    override fun getDetails(): ToolbarHost.ToolbarDetails {
        val title = getString(StringIds.appName)
        return ToolbarHost.ToolbarDetails(title, null, false, true)
    }

    /**
     * null gives LOADING, an empty map NOT_SUBSCRIBED, and any entry SUBSCRIBED, so a map holding
     * only the yearly id still counts as subscribed.
     */
    private class SubscriptionObserver(private val liveData: MediatorLiveData<SubscriptionStatus>) :
        Observer<Map<String, String>?> {
        override fun onChanged(t: Map<String, String>?) {
            if (t == null) {
                liveData.value = SubscriptionStatus.LOADING
            } else if (t.isEmpty()) {
                liveData.value = SubscriptionStatus.NOT_SUBSCRIBED
            } else {
                liveData.value = SubscriptionStatus.SUBSCRIBED
            }
        }
    }

    companion object Factory {
        /**
         * Calls the no-argument constructor; no arguments bundle is set.
         */
        fun create(): SolneZoFragment {
            return SolneZoFragment()
        }
    }
}
