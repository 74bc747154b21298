package fi.jalriria.localdating

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * A generic response to action and matching response
 */
@Keep
data class ActionMatchResponse(@SerializedName("items") val items: List<ItemResponse>,
                               @SerializedName("match") val match: MatchResponse?)
