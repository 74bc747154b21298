/*
 * Read-only holder whose value may be computed on first access.
 */
package app.core

interface Lazy<out T> {
  val value: T
}
