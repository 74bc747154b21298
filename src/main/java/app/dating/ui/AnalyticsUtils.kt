/*
 * Context and Locale helpers: one logs a Firebase Analytics event with no parameters, the other
 * reports kilometers for every country except US and GB.
 */
package app.dating.ui

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import java.util.Locale

fun Context.logAnalyticsEvent(event: String) {
    FirebaseAnalytics.getInstance(this).logEvent(event, Bundle())
}

fun Locale.usesKilometers(): Boolean {
    val unitsWhereMetricIsNotUsed = arrayOf("US", "GB")
    return !unitsWhereMetricIsNotUsed.contains(country.uppercase(Locale.getDefault()))
}
