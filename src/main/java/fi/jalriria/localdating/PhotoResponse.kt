/*
 * Gson model holding only a photo's id from JSON "id".
 */
package fi.jalriria.localdating

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class PhotoResponse(
    @SerializedName("id") val id: String
)
