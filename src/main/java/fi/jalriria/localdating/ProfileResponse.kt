/*
 * Gson model of a user profile; each field is read from the JSON key in its SerializedName, with
 * gender taken from gender_id.
 */
package fi.jalriria.localdating

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class ProfileResponse(
    @SerializedName("id") val id: String,
    @SerializedName("name") val name: String,
    @SerializedName("age") val age: Int,
    @SerializedName("photo") val photo: String,
    @SerializedName("photos") val photos: List<String>,
    @SerializedName("description") val description: String,
    @SerializedName("gender_id") val genderId: Int
)
