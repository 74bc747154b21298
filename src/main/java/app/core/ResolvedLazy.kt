/*
 * Lazy that already holds its value, used as the serialized form of SynchronizedLazyImpl.
 */
package app.core

import java.io.Serializable

internal class ResolvedLazy<out T>(override val value: T) : Lazy<T>, Serializable {
  override fun toString(): String = value.toString()
}
