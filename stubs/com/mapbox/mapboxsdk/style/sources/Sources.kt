// Stand-in for Mapbox's style sources (com.mapbox.mapboxsdk.style.sources): a GeoJSON source known by its id.
package com.mapbox.mapboxsdk.style.sources

abstract class Source(val id: String)

class GeoJsonSource(id: String) : Source(id)
