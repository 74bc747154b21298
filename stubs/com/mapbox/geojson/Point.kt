// Stand-in for Mapbox GeoJSON geometry (com.mapbox.geojson): a point with longitude and latitude.
package com.mapbox.geojson

interface Geometry

class Point private constructor(private val lng: Double, private val lat: Double) : Geometry {
    fun longitude(): Double = lng
    fun latitude(): Double = lat

    companion object {
        @JvmStatic
        fun fromLngLat(longitude: Double, latitude: Double) = Point(longitude, latitude)
    }
}
