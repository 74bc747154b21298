/*
 * Runs the initializer once under a lock and caches its result in a volatile field, with
 * UninitializedValue marking the empty state. Once a value is cached, reads skip the lock.
 */
package app.core

import java.io.Serializable

internal class SynchronizedLazyImpl<out T>(initializer: () -> T, lock: Any? = null) : Lazy<T>, Serializable {

    private var initializer: (() -> T)? = initializer
    @Volatile private var cachedValue: Any? = UninitializedValue
    /**
     * With no lock given, this instance is the monitor.
     */
    private val lock = lock ?: this

    fun isInitialized(): Boolean = cachedValue !== UninitializedValue

    override val value: T
        get() {
            val _v1 = cachedValue
            if (_v1 !== UninitializedValue) {
                @Suppress("UNCHECKED_CAST")
                return _v1 as T
            }

            return synchronized(lock) {
                val _v2 = cachedValue
                // Checked again inside the lock because another thread may have stored a value
                // after the first check.
                if (_v2 !== UninitializedValue) {
                    @Suppress("UNCHECKED_CAST") (_v2 as T)
                } else {
                    val typedValue = initializer!!()
                    cachedValue = typedValue
                    // Dropping the initializer releases whatever it captured.
                    initializer = null
                    typedValue
                }
            }
        }

    override fun toString(): String = if (isInitialized()) value.toString() else "Lazy value not initialized yet."

    /**
     * Serializing forces the value and writes a ResolvedLazy instead.
     */
    private fun writeReplace(): Any = ResolvedLazy(value)
}
