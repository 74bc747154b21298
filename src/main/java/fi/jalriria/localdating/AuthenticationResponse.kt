/*
 * Holds the login or register reply and writes it into UserDetails.
 */
package fi.jalriria.localdating

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * Server response to login and register operations
 */
@Keep
data class AuthenticationResponse(@SerializedName("access_token") val accessToken: String,
                                  @SerializedName("match_configuration") val matchConfiguration: MatchConfigurationResponse){

    /**
     * Stores the token under the access_token key, then lets the match configuration save its own
     * values.
     */
    fun save(userDetails: UserDetails){
        userDetails.putString("access_token", accessToken)
        matchConfiguration.save(userDetails)
    }
}
