// Stand-in for Google Play Billing (com.android.billingclient.api): no Play store here, so it answers unpaid.
package com.android.billingclient.api

import android.os.Handler
import android.os.Looper

/**
 * The billing client the ra.g_2 wrapper hands out (`c().v()`). It owns nothing unless a test
 * records a purchase through ra.g_2.recordPurchase / recordSubscription. Answers to the async
 * queries arrive on the main thread, as with the Play client.
 */
class BillingClient internal constructor() {
    /**
     * Starts empty and holds purchases only in this process, unlike Play, where they follow the
     * account.
     */
    private val owned = mutableMapOf("inapp" to mutableListOf<Purchase>(), "subs" to mutableListOf<Purchase>())
    private val main = Handler(Looper.getMainLooper())

    /** queryPurchases(type): the owned purchases of "inapp" or "subs". */
    fun f(type: String): Purchase.PurchasesResult = Purchase.PurchasesResult(ownedOf(type))

    /** queryPurchasesAsync(type, listener). */
    fun g(type: String, listener: l_2) {
        val purchases = ownedOf(type)
        main.post { listener.a(i_2.OK, purchases) }
    }

    /** consumeAsync: an owned in-app purchase with that token is used up. */
    fun b(params: j_2, listener: k_2) {
        val removed = synchronized(owned) { owned.getValue("inapp").removeAll { it.h() == params.purchaseToken } }
        val result = if (removed) i_2.OK else i_2(i_2.ITEM_NOT_OWNED, "Item not owned")
        main.post { listener.a(result, params.purchaseToken) }
    }

    /** querySkuDetailsAsync: details for each SKU asked for, with a plain price text. */
    fun h(params: o_2, listener: p_2) {
        // Every SKU asked for gets details, with the fixed PRICE and a period guessed from its
        // name, unlike Play, which returns only SKUs it knows, with their set price and period.
        val details = params.skus.map { sku ->
            val period = if (params.type != "subs") "" else when {
                "weekly" in sku -> "P1W"
                "yearly" in sku -> "P1Y"
                else -> "P1M"
            }
            SkuDetails(sku, PRICE, "", period, "", "")
        }
        main.post { listener.a(i_2.OK, details) }
    }

    /** Only ra.g_2's test calls reach this. */
    internal fun record(type: String, sku: String, token: String) {
        synchronized(owned) { owned.getValue(type).add(Purchase(listOf(sku), token)) }
    }

    private fun ownedOf(type: String): MutableList<Purchase> =
        synchronized(owned) { ArrayList(owned[type] ?: emptyList()) }

    companion object {
        const val PRICE = "4,99 €"
    }
}

/** An owned purchase: `j()` its SKUs, `h()` its token. */
class Purchase(private val skus: List<String>, private val purchaseToken: String) {
    fun j(): ArrayList<String> = ArrayList(skus)
    fun h(): String = purchaseToken
    override fun toString() = "Purchase(skus=$skus, token=$purchaseToken)"

    /** Answer of queryPurchases: `b()` the purchases. */
    class PurchasesResult(private val purchases: List<Purchase>) {
        fun b(): List<Purchase> = purchases
    }
}

/** BillingResult. */
class i_2(val responseCode: Int, val debugMessage: String) {
    override fun toString() = "BillingResult(responseCode=$responseCode, debugMessage=$debugMessage)"

    companion object {
        const val USER_CANCELED = 1
        const val ITEM_NOT_OWNED = 8
        @JvmField val OK = i_2(0, "")
    }
}

/** ConsumeParams: `j_2.b().b(token).a()`. */
class j_2 private constructor(val purchaseToken: String) {
    class Builder internal constructor() {
        private var token: String = ""
        fun b(purchaseToken: String): Builder = apply { token = purchaseToken }
        fun a(): j_2 = j_2(token)
    }

    companion object {
        @JvmStatic fun b(): Builder = Builder()
    }
}

/** SkuDetailsParams: `o_2.c().b(skus).c(type).a()`. */
class o_2 private constructor(val skus: List<String>, val type: String) {
    class Builder internal constructor() {
        private var skus: List<String> = emptyList()
        private var type: String = "inapp"
        fun b(skuList: List<String>): Builder = apply { skus = ArrayList(skuList) }
        fun c(skuType: String): Builder = apply { type = skuType }
        fun a(): o_2 = o_2(skus, type)
    }

    companion object {
        @JvmStatic fun c(): Builder = Builder()
    }
}

/** SkuDetails: n() sku, k() price, b() description, o() title, d() free trial period, g() subscription period. */
class SkuDetails(
    private val sku: String,
    private val price: String,
    private val freeTrialPeriod: String,
    private val subscriptionPeriod: String,
    private val introductoryPrice: String,
    private val introductoryPricePeriod: String
) {
    fun n(): String = sku
    fun k(): String = price
    fun b(): String = freeTrialPeriod
    fun o(): String = subscriptionPeriod
    fun d(): String = introductoryPrice
    fun g(): String = introductoryPricePeriod
    override fun toString() = "SkuDetails(sku=$sku, price=$price, subscriptionPeriod=$subscriptionPeriod)"
}

/** ConsumeResponseListener. */
fun interface k_2 {
    fun a(result: i_2, purchaseToken: String)
}

/** PurchasesResponseListener. */
fun interface l_2 {
    fun a(result: i_2, purchases: MutableList<Purchase>)
}

/** SkuDetailsResponseListener. */
fun interface p_2 {
    fun a(result: i_2, skuDetailsList: List<SkuDetails>?)
}
