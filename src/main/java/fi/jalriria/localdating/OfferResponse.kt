/*
 * Gson model of a backend offer with its nested profile, converted into the UI models Liker and
 * Offer; @Keep stops code shrinking from removing or renaming the class.
 */
package fi.jalriria.localdating

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.util.Date
import app.dating.ui.Liker
import app.dating.ui.Offer

/**
 * @param id The offer id
 * @param distance The offer distance
 * @param type The offer type
 */
@Keep
data class OfferResponse(
    @SerializedName("id") val id: String,
    @SerializedName("profile") val profile: ProfileResponse,
    @SerializedName("distance") val distance: Float,
    @SerializedName("type") val type: Int,
    @SerializedName("time") val time: Date
) {
    /**
     * Uses profile.id rather than the offer id, leaves out type, and starts with no swipe choice.
     */
    fun toLiker(): Liker = Liker(
        profile.id,
        profile.name,
        profile.age,
        profile.photo,
        profile.photos,
        profile.description,
        distance,
        SwipeChoice.NONE.ordinal,
        time
    )

    /**
     * Enums are passed as ordinals, so reordering SwipeChoice or FetchType changes the numbers
     * handed to Offer.
     */
    fun toOffer(fetchType: FetchType = FetchType.IN_ORDER): Offer = Offer(
        id,
        profile.name,
        profile.age,
        profile.photo,
        profile.photos,
        profile.description,
        distance,
        type,
        SwipeChoice.NONE.ordinal,
        time,
        fetchType.ordinal
    )
}
