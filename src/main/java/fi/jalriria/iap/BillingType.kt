package fi.jalriria.iap

/**
 * Kind of product a billing event or a pending purchase is about.
 */
enum class BillingType {
    ITEM,
    SUBSCRIPTION
}

/**
 * Both aliases name BillingType itself, so values pass between them without conversion.
 */
typealias BillingEventType = BillingType

typealias PurchaseType = BillingType
