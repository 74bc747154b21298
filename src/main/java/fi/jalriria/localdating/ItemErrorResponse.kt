/*
 * Gson model of an error body that can carry item states and an error message.
 */
package fi.jalriria.localdating

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class ItemErrorResponse(
    @SerializedName("items")
    val items: List<ItemResponse>?,
    @SerializedName("error")
    val error: String?
)
