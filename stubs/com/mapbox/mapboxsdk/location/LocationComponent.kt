// Stand-in for Mapbox's location component (com.mapbox.mapboxsdk.location): keeps its settings and reads the last known location from Android's LocationManager; no puck is drawn.
package com.mapbox.mapboxsdk.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationManager
import com.mapbox.mapboxsdk.location.modes.CameraMode
import com.mapbox.mapboxsdk.location.modes.RenderMode
import com.mapbox.mapboxsdk.maps.Style

class LocationComponent internal constructor() {
    private var context: Context? = null

    /**
     * These can be set before activation here; Mapbox throws
     * LocationComponentNotInitializedException when the component is used unactivated.
     */
    var isLocationComponentEnabled = false
    var cameraMode = CameraMode.NONE
    var renderMode = RenderMode.NORMAL

    fun activateLocationComponent(options: LocationComponentActivationOptions) {
        context = options.context
    }

    /** The newest last known fix of the enabled providers; null before activation or without one. */
    val lastKnownLocation: Location?
        @SuppressLint("MissingPermission")
        get() {
            val manager = context?.getSystemService(Context.LOCATION_SERVICE) as LocationManager? ?: return null
            return manager.getProviders(true).mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time }
        }
}

class LocationComponentActivationOptions private constructor(val context: Context) {
    class Builder internal constructor(private val context: Context, private val style: Style) {
        fun build() = LocationComponentActivationOptions(context)
    }

    companion object {
        @JvmStatic
        fun builder(context: Context, style: Style) = Builder(context, style)
    }
}
