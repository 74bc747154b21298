// Stand-in for Mapbox's style layers (com.mapbox.mapboxsdk.style.layers): a symbol layer keeps its source and its properties; nothing is rendered.
package com.mapbox.mapboxsdk.style.layers

abstract class Layer(val id: String) {
    private val values = LinkedHashMap<String, Any?>()

    /** The properties set so far, by name. */
    val properties: Map<String, Any?> get() = values

    protected fun set(properties: Array<out PropertyValue<*>>) {
        properties.forEach { values[it.name] = it.value }
    }
}

class SymbolLayer(id: String, val sourceId: String) : Layer(id) {
    fun withProperties(vararg properties: PropertyValue<*>): SymbolLayer = apply { set(properties) }
}

class PropertyValue<T>(val name: String, val value: T)

object PropertyFactory {
    @JvmStatic
    fun iconImage(value: String) = PropertyValue("icon-image", value)

    @JvmStatic
    fun visibility(value: String) = PropertyValue("visibility", value)

    @JvmStatic
    fun iconAllowOverlap(value: Boolean) = PropertyValue("icon-allow-overlap", value)

    @JvmStatic
    fun iconIgnorePlacement(value: Boolean) = PropertyValue("icon-ignore-placement", value)
}
