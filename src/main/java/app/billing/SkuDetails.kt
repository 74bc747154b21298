package app.billing

/**
 * Store details of one product: its price, the free trial [period], the subscription period
 * [periodUnit] (empty for one-time products) and the introductory price [trialLength] for
 * [trialPeriod]. Periods are ISO-8601 strings such as "P1W".
 */
data class SkuDetails(
    val sku: String,
    val price: String?,
    val period: String?,
    val periodUnit: String?,
    val trialLength: String?,
    val trialPeriod: String?
)
