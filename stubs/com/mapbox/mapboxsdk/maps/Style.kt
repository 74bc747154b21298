// Stand-in for Mapbox's Style (com.mapbox.mapboxsdk.maps): keeps the images, sources and layers added to it; nothing is rendered.
package com.mapbox.mapboxsdk.maps

import android.graphics.Bitmap
import com.mapbox.mapboxsdk.style.layers.Layer
import com.mapbox.mapboxsdk.style.sources.Source

class Style internal constructor(val uri: String) {
    private val images = LinkedHashMap<String, Bitmap?>()
    private val sources = LinkedHashMap<String, Source>()
    private val layers = LinkedHashMap<String, Layer>()

    fun addImage(name: String, image: Bitmap?) {
        images[name] = image
    }

    /**
     * A repeated id replaces the old entry here, while Mapbox throws CannotAddSourceException (and
     * CannotAddLayerException for layers).
     */
    fun addSource(source: Source) {
        sources[source.id] = source
    }

    fun addLayer(layer: Layer) {
        layers[layer.id] = layer
    }

    fun getImage(name: String): Bitmap? = images[name]

    fun getSource(id: String): Source? = sources[id]

    fun getLayer(id: String): Layer? = layers[id]

    fun interface OnStyleLoaded {
        fun onStyleLoaded(style: Style)
    }
}
