// Stand-in for the Mapbox geocoding result feature (com.mapbox.api.geocoding.v5.models.CarmenFeature): a place with its geometry.
package com.mapbox.api.geocoding.v5.models

import com.mapbox.geojson.Geometry

class CarmenFeature(private val geometry: Geometry?) {
    fun geometry(): Geometry? = geometry
}
