package app.billing

/**
 * Single-method listener that receives one value per call.
 */
interface Callback<T> {
    fun accept(value: T)
}
