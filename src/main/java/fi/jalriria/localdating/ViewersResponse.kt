/*
 * Holds the viewer count that Gson reads from the viewers key.
 */
package fi.jalriria.localdating

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class ViewersResponse(@SerializedName("viewers") val viewers: Int)
