package app.billing

/**
 * Result of a purchase or subscribe flow started with [requestCode].
 */
data class PurchaseResult(val requestCode: Int, val success: Boolean)
