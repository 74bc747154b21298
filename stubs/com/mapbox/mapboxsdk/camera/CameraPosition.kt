// Stand-in for Mapbox's camera (com.mapbox.mapboxsdk.camera): a camera position (target, zoom), its builder, and camera updates.
package com.mapbox.mapboxsdk.camera

import com.mapbox.mapboxsdk.geometry.LatLng

class CameraPosition(val target: LatLng, val zoom: Double) {
    class Builder {
        private var latLng = LatLng(0.0, 0.0)
        private var zoomLevel = 0.0

        fun target(target: LatLng): Builder = apply { latLng = target }
        fun zoom(zoom: Double): Builder = apply { zoomLevel = zoom }
        fun build(): CameraPosition = CameraPosition(latLng, zoomLevel)
    }

    override fun toString() = "CameraPosition(target=$target, zoom=$zoom)"
}

/** Moves the camera to [position] when applied by MapboxMap.moveCamera / animateCamera. */
class CameraUpdate internal constructor(val position: CameraPosition)

object CameraUpdateFactory {
    @JvmStatic
    fun newCameraPosition(cameraPosition: CameraPosition): CameraUpdate = CameraUpdate(cameraPosition)
}
