package fi.jalriria.iap

/**
 * Outcome carried by a billing event.
 */
enum class BillingStatus {
    /**
     * Declaration order fixes the ordinals: SUCCESS is 0 and ERROR is 1.
     */
    SUCCESS,
    ERROR
}
