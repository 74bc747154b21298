/*
 * Gson-mapped boost period from start to end with its multiplier, kept through code shrinking by
 * @Keep.
 */
package fi.jalriria.localdating

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.util.Date

@Keep
data class BoostDetails(@SerializedName("start") val start: Date,
                        @SerializedName("end") val end: Date,
                        @SerializedName("multiplier") val multiplier: Double)
