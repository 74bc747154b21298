/*
 * Helpers that wrap an exception as a failure value and rethrow it.
 */
package app.core

@PublishedApi
internal fun createFailure(exception: Throwable): Any = Result.Failure(exception)

@PublishedApi
internal fun Any?.throwOnFailure() {
  if (this is Result.Failure) throw exception
}
