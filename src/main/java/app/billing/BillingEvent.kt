/*
 * Bundles one billing event's fields; all of them are nullable except status.
 */
package app.billing

import fi.jalriria.iap.BillingEventType
import fi.jalriria.iap.BillingStatus

data class BillingEvent(
    val type: BillingEventType?,
    val skuId: String?,
    val purchaseToken: String?,
    val requestCode: Int?,
    val status: BillingStatus
)
