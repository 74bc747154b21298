/*
 * Reports whether Google Play services are usable here, treating every status except SUCCESS, such
 * as missing or outdated, as false.
 */
package app.dating.ui

import android.content.Context
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability

fun Context.hasPlayServices(): Boolean {
    val googleApiAvailability = GoogleApiAvailability.getInstance()

    val status = googleApiAvailability.isGooglePlayServicesAvailable(this)
    return status == ConnectionResult.SUCCESS
}
