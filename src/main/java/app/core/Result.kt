/*
 * Represents outcomes as raw values. A failure is wrapped in Failure, and any other value, null
 * included, counts as success.
 */
package app.core

import java.io.Serializable

class Result<out T> : Serializable {

  companion object {

    @JvmStatic
    internal fun isFailure(value: Any?): Boolean =
      value is Failure

    @JvmStatic
    internal fun isSuccess(value: Any?): Boolean =
      value !is Failure

    @JvmStatic
    internal fun box(result: Any?): Any? = result

    /**
     * Only Failure carries an exception, so every success value yields null.
     */
    @JvmStatic
    internal fun exceptionOrNull(result: Any?): Throwable? =
      when {
        result is Failure ->  result.exception
        else -> null
      }
  }

  /**
   * Equality and hash follow the wrapped exception.
   */
  internal class Failure(@JvmField val exception: Throwable) : Serializable {
    override fun equals(other: Any?): Boolean = other is Failure && exception == other.exception
    override fun hashCode(): Int = exception.hashCode()
    override fun toString(): String = "Failure($exception)"
  }
}
