package fi.jalriria.localdating

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import fi.jalriria.localdating.pages.PhotoPage
import java.util.Date

@Keep
data class MatchConfigurationResponse(
    @SerializedName("distance")
    val distance: Float,
    @SerializedName("gender_id")
    val genderId: Int,
    @SerializedName("min_age")
    val minAge: Int,
    @SerializedName("max_age")
    val maxAge: Int,
    @SerializedName("birth_date")
    val birthDate: Date,
    @SerializedName("profile")
    val profile: ProfileResponse
) {
    /**
     * Maps a server response into stored user details under fixed keys.
     */
    fun save(userDetails: UserDetails) {
        userDetails.putFloat("distance_max", distance)
        // Stored flag is true only when the wanted gender id equals MALE's ordinal; any other id
        // stores false.
        userDetails.putBoolean("interested_in_man", genderId == Gender.MALE.ordinal)
        userDetails.putInt("age_range_min", minAge)
        userDetails.putInt("age_range_max", maxAge)
        userDetails.putString("name", profile.name)
        userDetails.putDate("birth_date", birthDate)
        val mutableList = profile.photos.toMutableList()
        // The main photo is put first, so photos [a, b] plus photo p are saved as [p, a, b].
        mutableList.add(0, profile.photo)
        val list = mutableList.map { PhotoPage.PhotoCandidate(it, true) }
        userDetails.putCandidates("profile_images_candidates", list)
        userDetails.putBoolean("is_man", profile.genderId == Gender.MALE.ordinal)
        userDetails.putString("profile_id", profile.id)
        userDetails.putString("description", profile.description)
    }
}
