// Stand-in for the Mapbox Places plugin's search options (com.mapbox.mapboxsdk.plugins.places.autocomplete.model).
package com.mapbox.mapboxsdk.plugins.places.autocomplete.model

class PlaceOptions private constructor(val backgroundColor: Int, val limit: Int, val viewMode: Int) {
    class Builder internal constructor() {
        private var color = 0
        private var max = 10

        fun backgroundColor(color: Int): Builder = apply { this.color = color }
        fun limit(limit: Int): Builder = apply { max = limit }
        fun build(viewMode: Int) = PlaceOptions(color, max, viewMode)
    }

    companion object {
        const val MODE_CARDS = 2

        @JvmStatic
        fun builder() = Builder()
    }
}
