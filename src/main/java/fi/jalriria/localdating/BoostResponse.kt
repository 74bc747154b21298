/*
 * Reply body of startBoost: a list of items plus the new boost's details.
 */
package fi.jalriria.localdating

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class BoostResponse(@SerializedName("items") val items: List<ItemResponse>,
                         @SerializedName("boost") val boost: BoostDetails)
