/*
 * Creates a lazy value that uses its own instance as the lock.
 */
package app.core

public fun <T> lazy(initializer: () -> T):Lazy<T> = SynchronizedLazyImpl(initializer)
