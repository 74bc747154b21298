// Stand-in for Mapbox's location permissions helper (com.mapbox.android.core.permissions: PermissionsManager / PermissionsListener): asks Android's permission API.
package com.mapbox.android.core.permissions

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

interface PermissionsListener {
    fun onExplanationNeeded(permissionsToExplain: List<String>)
    fun onPermissionResult(granted: Boolean)
}

class PermissionsManager(private val listener: PermissionsListener) {

    /** Asks for fine location; the listener first hears of any that want an explanation. */
    fun requestLocationPermissions(activity: Activity) {
        val permissions = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        val toExplain = permissions.filter { ActivityCompat.shouldShowRequestPermissionRationale(activity, it) }
        if (toExplain.isNotEmpty()) listener.onExplanationNeeded(toExplain)
        ActivityCompat.requestPermissions(activity, permissions, 0)
    }

    /** Answers the listener when the result is about a location permission. */
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // requestCode is ignored here, so any result naming a location permission reaches the
        // listener; Mapbox answers only its own request code 0.
        if (permissions.none { it in LOCATION_PERMISSIONS }) return
        listener.onPermissionResult(permissions.indices.any { i ->
            permissions[i] in LOCATION_PERMISSIONS && grantResults.getOrNull(i) == PackageManager.PERMISSION_GRANTED
        })
    }

    companion object {
        private val LOCATION_PERMISSIONS = listOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )

        @JvmStatic
        fun areLocationPermissionsGranted(context: Context): Boolean = LOCATION_PERMISSIONS.any {
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }
    }
}
