// Stand-in for Mapbox's MapboxMap (com.mapbox.mapboxsdk.maps): keeps the camera, the loaded style, the location component and the map-click listeners; nothing is rendered.
package com.mapbox.mapboxsdk.maps

import android.os.Handler
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.camera.CameraUpdate
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.location.LocationComponent

class MapboxMap internal constructor(private val mainHandler: Handler) {

    private val clickListeners = mutableListOf<OnMapClickListener>()

    var cameraPosition = CameraPosition(LatLng(0.0, 0.0), 0.0)
        private set

    /** Null until a style set with setStyle has loaded. */
    var style: Style? = null
        private set

    val locationComponent = LocationComponent()

    fun moveCamera(update: CameraUpdate) {
        cameraPosition = update.position
    }

    /** Nothing is drawn, so the camera lands on the target at once. */
    fun animateCamera(update: CameraUpdate, durationMs: Int) {
        cameraPosition = update.position
    }

    /** The style loads on a later main-thread turn and is then handed to [callback]. */
    fun setStyle(uri: String, callback: Style.OnStyleLoaded) {
        val loading = Style(uri)
        mainHandler.post {
            style = loading
            callback.onStyleLoaded(loading)
        }
    }

    fun addOnMapClickListener(listener: OnMapClickListener) {
        clickListeners.add(listener)
    }

    /**
     * For tests (no map is drawn to tap on): a tap on [point] goes to the click listeners, in the
     * order added, until one consumes it.
     */
    fun performMapClick(point: LatLng): Boolean = clickListeners.toList().any { it.onMapClick(point) }

    fun interface OnMapClickListener {
        fun onMapClick(point: LatLng): Boolean
    }
}
