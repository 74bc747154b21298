package app.dating.ui

import java.util.Date

/**
 * An offer to swipe, one row of the offer table, its fields in the table's column order.
 * [response] is the SwipeChoice ordinal given to it (NONE while unanswered), [offerCause] an
 * OfferCause ordinal and [fetchType] a FetchType ordinal.
 */
data class Offer(
    val offerId: String,
    override val name: String,
    override val age: Int,
    override val photoUri: String,
    override val photoUris: List<String>?,
    override val description: String?,
    override val distance: Float,
    val offerCause: Int,
    var response: Int,
    val createdAt: Date,
    val fetchType: Int
) : Person {
    /**
     * When the card was answered and when it was last shown. The offer table has no column for
     * them, so they live only in this copy and take no part in equality.
     */
    var choiceMadeAt: Date? = null
    /**
     * Both are declared outside the constructor, so copy() resets them to null.
     */
    var choiceSeenAt: Date? = null
}
