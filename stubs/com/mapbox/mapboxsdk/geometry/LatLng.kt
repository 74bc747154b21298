// Stand-in for Mapbox's LatLng (com.mapbox.mapboxsdk.geometry): a latitude/longitude pair.
package com.mapbox.mapboxsdk.geometry

/**
 * There is no range check here; Mapbox's LatLng throws for a latitude outside -90..90.
 */
data class LatLng(val latitude: Double, val longitude: Double)
