/*
 * Gson model holding a subscription's optional expiry date from expires_at.
 */
package fi.jalriria.localdating

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.util.Date

@Keep
data class Subscription(
  @SerializedName("expires_at") val expiresAt: Date?
)
