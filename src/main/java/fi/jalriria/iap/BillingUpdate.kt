package fi.jalriria.iap

/**
 * What changed in billing; listeners refresh their purchase data on it.
 */
enum class BillingUpdate {
    TRANSACTIONS
}

/**
 * This is only an alias: UpdateType and BillingUpdate are the same type.
 */
typealias UpdateType = BillingUpdate
