/*
 * Gson model for a response carrying item records and an optional subscription.
 */
package fi.jalriria.localdating

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class SubscriptionResponse(
  @SerializedName("items") val items: List<ItemResponse>,
  @SerializedName("subscription") val subscription: Subscription?
)
