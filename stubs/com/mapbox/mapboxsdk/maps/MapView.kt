// Stand-in for Mapbox's MapView (com.mapbox.mapboxsdk.maps): a plain FrameLayout, no map is drawn; it hands out a MapboxMap that keeps camera, style and listeners.
package com.mapbox.mapboxsdk.maps

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.widget.FrameLayout

open class MapView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val mainHandler = Handler(Looper.getMainLooper())
    private val map = MapboxMap(mainHandler)

    fun onCreate(savedInstanceState: Bundle?) {
    }

    /** The map is handed over on a later main-thread turn, as when the real map has loaded. */
    fun getMapAsync(callback: OnMapReadyCallback) {
        mainHandler.post { callback.onMapReady(map) }
    }

    fun onStart() {
    }

    fun onResume() {
    }

    fun onPause() {
    }

    fun onStop() {
    }

    fun onLowMemory() {
    }

    /** Pending map and style callbacks are dropped. */
    fun onDestroy() {
        mainHandler.removeCallbacksAndMessages(null)
    }

    fun onSaveInstanceState(outState: Bundle) {
    }
}

fun interface OnMapReadyCallback {
    fun onMapReady(mapboxMap: MapboxMap)
}
