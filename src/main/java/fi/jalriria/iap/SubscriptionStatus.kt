package fi.jalriria.iap

/**
 * State of the premium subscription while owned subscriptions are being queried.
 */
enum class SubscriptionStatus {
    /**
     * Declaration order fixes the ordinals: LOADING 0, NOT_SUBSCRIBED 1, SUBSCRIBED 2.
     */
    LOADING,
    NOT_SUBSCRIBED,
    SUBSCRIBED
}
