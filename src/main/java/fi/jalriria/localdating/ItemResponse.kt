/*
 * Gson model of one item's server state; toItem copies its id, use count and next-available date
 * into an Item for storage.
 */
package fi.jalriria.localdating

import androidx.annotation.Keep
import app.dating.ui.Item
import com.google.gson.annotations.SerializedName
import java.util.Date

@Keep
data class ItemResponse(
    @SerializedName("itemId")
    val id: Int,
    @SerializedName("uses")
    val uses: Int,
    @SerializedName("nextAvailableAt")
    val nextAvailableAt: Date?,
) {
    fun toItem() = Item(
        id, uses, nextAvailableAt
    )
}
