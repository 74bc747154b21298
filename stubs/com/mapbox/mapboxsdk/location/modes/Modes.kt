// Stand-in for Mapbox's location camera and render modes (com.mapbox.mapboxsdk.location.modes).
package com.mapbox.mapboxsdk.location.modes

object CameraMode {
    const val NONE = 8
    const val TRACKING = 24
}

object RenderMode {
    const val NORMAL = 18
}
