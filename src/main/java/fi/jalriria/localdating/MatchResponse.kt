/*
 * Turns a server match JSON object into the app's Match record. Gson fills the three fields, and
 * toMatch flattens the nested offer profile and stores the enums as ordinals.
 */
package fi.jalriria.localdating

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import app.dating.ui.Match
import java.util.Date

@Keep
data class MatchResponse(
        @SerializedName("id") val id: String,
        @SerializedName("offer") val offer: OfferResponse,
        @SerializedName("time") val time: Date) {

    /**
     * Each enum is stored by its ordinal, so reordering ViewState, FetchType or OfferCause
     * constants changes what stored values mean. If offer.type falls outside OfferCause.values(),
     * an ArrayIndexOutOfBoundsException is thrown.
     */
    fun toMatch(matchState: ViewState = ViewState.NOT_SEEN, fetchType: FetchType = FetchType.IN_ORDER) =
            Match(id, offer.profile.name, offer.profile.age,
                    offer.profile.photo, offer.profile.photos,
                    offer.profile.description, offer.distance,
                    OfferCause.resolve(
                            OfferCause.values()[offer.type],
                            OfferCause.values()[offer.type]).ordinal,
                    time, matchState.ordinal, fetchType.ordinal)
}
