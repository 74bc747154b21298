/*
 * Singleton unit object whose string form is kotlin.Unit.
 */
package app.core

object Unit {

  override fun toString() = "kotlin.Unit"
}
