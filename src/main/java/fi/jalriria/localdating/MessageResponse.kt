/*
 * Turns a server message JSON object into the app's Message record. The nested match supplies only
 * its id, and each new message starts as NOT_SEEN.
 */
package fi.jalriria.localdating

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import app.dating.ui.Message
import java.util.Date

@Keep
data class MessageResponse(
        @SerializedName("id") val id: String,
        @SerializedName("match") val match: MatchResponse,
        @SerializedName("ownMessage") val ownMessage: Boolean,
        @SerializedName("message") val message: String?,
        @SerializedName("photo") val photo: String?,
        @SerializedName("time") val time: Date) {

    /**
     * The status and fetch type are passed as ordinals, so their enum order must stay fixed.
     */
    fun toMessage(fetchType: FetchType = FetchType.IN_ORDER) =
            Message(id, match.id, message, time, ownMessage, photo,
                    MessageStatus.NOT_SEEN.ordinal, fetchType.ordinal)
}
