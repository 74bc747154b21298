/*
 * Converts dates to epoch milliseconds and string lists to JSON text and back, using the
 * application's shared Gson; every null input yields null.
 */
package app.dating.ui

import com.google.gson.reflect.TypeToken
import fi.jalriria.localdating.MainApplication
import java.util.Date

class Converters {
    fun dateToLong(value: Date?): Long? = value?.time

    fun longToDate(value: Long?): Date? = value?.let(::Date)

    fun listToJson(value: List<String>?): String? = value?.let {MainApplication.gson.toJson(it)}

    /**
     * The anonymous TypeToken keeps the List<String> element type that erasure would otherwise
     * drop.
     */
    fun jsonToList(value: String?): List<String>? = value?.let { MainApplication.gson.fromJson(it, object : TypeToken<List<String>>() {}.type) }
}
