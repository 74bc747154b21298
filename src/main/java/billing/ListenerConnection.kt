package billing

import app.billing.Callback

/**
 * Callback that hands values to [listener] only while connected; values published while
 * disconnected are dropped.
 */
class ListenerConnection<T>(private val listener: (T) -> Unit) : Callback<T> {
    /**
     * Starts false, so values published before connect are dropped rather than queued.
     */
    private var connected = false

    fun connect() {
        connected = true
    }

    fun disconnect() {
        connected = false
    }

    override fun accept(value: T) {
        if (connected) {
            listener(value)
        }
    }
}
