package fi.jalriria.localdating

import androidx.work.Data
import androidx.work.ListenableWorker
import okhttp3.MultipartBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import java.net.HttpURLConnection

interface DatingService {

    /**
     * Utility methods
     */
    companion object {
        /**
         * Maps HTTP codes to WorkManager outcomes: 200 succeeds, 500 is retried, anything else,
         * including other 2xx and 503, fails permanently.
         */
        fun resultFor(responseCode: Int): ListenableWorker.Result {
            return if(responseCode == HttpURLConnection.HTTP_OK) {
                ListenableWorker.Result.success()
            } else if(responseCode == HttpURLConnection.HTTP_INTERNAL_ERROR){
                ListenableWorker.Result.retry()
            } else {
                ListenableWorker.Result.failure()
            }
        }

        /**
         * Same mapping as resultFor, but the output data goes with both success and failure; retry
         * carries none.
         */
        fun resultWithOutput(responseCode: Int, outputData: Data): ListenableWorker.Result {
            return if(responseCode == HttpURLConnection.HTTP_OK) {
                ListenableWorker.Result.success(outputData)
            } else if(responseCode == HttpURLConnection.HTTP_INTERNAL_ERROR){
                ListenableWorker.Result.retry()
            } else {
                ListenableWorker.Result.failure(outputData)
            }
        }

        /**
         * Like resultFor, but every 2xx succeeds (an empty 204 answer included).
         */
        fun toResult(responseCode: Int): ListenableWorker.Result {
            return if(responseCode in 200..299) {
                ListenableWorker.Result.success()
            } else if(responseCode == HttpURLConnection.HTTP_INTERNAL_ERROR){
                ListenableWorker.Result.retry()
            } else {
                ListenableWorker.Result.failure()
            }
        }

        /**
         * Like resultWithOutput, but never retried: anything but 200 fails with the output data.
         */
        fun noRetryResult(responseCode: Int, outputData: Data): ListenableWorker.Result {
            return if(responseCode == HttpURLConnection.HTTP_OK) {
                ListenableWorker.Result.success(outputData)
            } else {
                ListenableWorker.Result.failure(outputData)
            }
        }
    }

    /**
     * Update your match configurations
     */
    @Multipart
    @POST("profile")
    fun update(
            @Part("min_age") minAge: Int,
            @Part("max_age") maxAge: Int,
            @Part("distance") distance: Float,
            @Part("match_gender") matchGender: Int,
            @Part("name") name: String,
            @Part("birth_date") birthDate: String,
            @Part("gender") gender: Int,
            @Part("email") email: String,
            @Part("email_consent") emailConsent: Boolean,
            @Part("photos") photos: String,
            @Part("description") description: String
    ): Call<MatchConfigurationResponse>

    /**
     * Get information of your current boost status, if any
     */
    @GET("profile/boost")
    fun getBoost(): Call<BoostDetails>

    /**
     * Start boosting your profile
     */
    @POST("profile/boost")
    fun startBoost(): Call<BoostResponse>

    /**
     * Load a list of newly found offers
     */
    @GET("profile/offers")
    fun offers(@Query("after") after: String?, @Query("offer_count") offerCount: Long?): Call<List<OfferResponse>>

    /**
     * Force offer to be a match
     */
    @POST("profile/force/{offerId}")
    fun forceOffer(@Path("offerId") offerId: String): Call<ResponseBody>

    /**
     * Report a profile
     */
    @FormUrlEncoded
    @POST("profile/profiles/{profileId}/report")
    fun reportProfile(@Path("profileId") profileId: String, @Field("report") report: String): Call<ResponseBody>

    /**
     * Report a match
     */
    @FormUrlEncoded
    @POST("profile/matches/{matchId}/report")
    fun reportMatch(@Path("matchId") matchId: String, @Field("report") report: String): Call<ResponseBody>

    /**
     * Report an offer
     */
    @FormUrlEncoded
    @POST("profile/offers/{offerId}/report")
    fun reportOffer(@Path("offerId") offerId: String, @Field("report") report: String): Call<ResponseBody>

    /**
     * Load a list of profiles that have liked the user
     */
    @GET("profile/likers")
    fun likers(): Call<List<OfferResponse>>

    /**
     * Load the viewers of the user's profile
     */
    @GET("profile/viewers")
    fun getViewers(): Call<ViewersResponse>


    /**
     * Load a list of new matches
     */
    @GET("profile/matches")
    fun matches(@Query("after") after: String?): Call<List<MatchResponse>>


    /**
     * Load a list of new messages
     */
    @GET("profile/messages")
    fun messages(@Query("after") after: String?): Call<List<MessageResponse>>

    /**
     * Send a message to a match
     */
    @Multipart
    @POST("profile/matches/{matchId}/messages")
    fun messageMatch(@Path("matchId") matchId: String, @Part("message") message: String, @Part messageFile: MultipartBody.Part?): Call<MessageResponse>

    /**
     * Respond to an offer
     */
    @POST("profile/offers/{offerId}/{answer}")
    fun respondToOffer( @Path("offerId") offerId: String, @Path("answer") answer: String): Call<MatchResponse>

    /**
     * Respond to a liker
     */
    @POST("profile/likers/{likerId}/{answer}")
    fun respondToLiker( @Path("likerId") likerId: String, @Path("answer") answer: String): Call<MatchResponse>

    /**
     * Super like an offer
     */
    @POST("profile/superlike/{offerId}")
    fun superLikeOffer(@Path("offerId") offerId: String): Call<ResponseBody>

    /**
     * Claim a reward
     */
    @POST("profile/reward")
    fun reward(): Call<ResponseBody>

    /**
     * Login/configure an access token and match configurations
     */
    @FormUrlEncoded
    @POST("login")
    fun login(@Field("firebase_token") firebaseToken: String): Call<AuthenticationResponse>

    /**
     * Register a user using their firebase token
     */
    @Multipart
    @POST("register")
    fun register(@Part("firebase_token") firebaseToken: String,
                 @Part("min_age") minAge: Int,
                 @Part("max_age") maxAge: Int,
                 @Part("distance") distance: Float,
                 @Part("match_gender") matchGender: Int,
                 @Part("name") name: String,
                 @Part("birth_date") birthDate: String,
                 @Part("gender") gender: Int,
                 @Part("email") email: String,
                 @Part("email_consent") emailConsent: Boolean,
                 @Part("photos") photos: String,
                 @Part("description") description: String): Call<AuthenticationResponse>

    /**
     * Verify an user's e-mail address
     */
    @GET("profile/mail/verification")
    fun verifyMail(): Call<ResponseBody>

    /**
     * Update the location for an user
     */
    @FormUrlEncoded
    @POST("profile/location")
    fun updateLocation(@Field("lat") lat: Float, @Field("lng") lng: Float): Call<ResponseBody>

    /**
     * Register messaging token
     */
    @FormUrlEncoded
    @POST("profile/register_messaging_token")
    fun updateMessagingToken(
            @Field("messaging_token") messagingToken: String
    ): Call<ResponseBody>

    /**
     * Upload a new photo
     *
     * @param file The image as a multipart part
     */
    @Multipart
    @POST("photo")
    fun photo(@Part file: MultipartBody.Part): Call<PhotoResponse>

    /**
     * Register a purchase token on the server
     */
    @FormUrlEncoded
    @POST("profile/redeem")
    fun redeemPurchaseToken(@Field("purchase_sku") skuId: String, @Field("purchase_token") token: String): Call<ItemResponse>

    /**
     * Register a subscription token on the server
     */
    @FormUrlEncoded
    @POST("profile/subscribe")
    fun registerSubscriptionToken(@Field("purchase_sku") skuId: String, @Field("purchase_token") token: String): Call<List<ItemResponse>>

    /**
     * Load the current subscription
     */
    @GET("profile/subscription")
    fun subscription(): Call<SubscriptionResponse>
}
