/*
 * Supplies the version stored in Version.SUPPORTED.
 */
package app.core

internal object VersionConstants {

  internal fun create(): Version {
    return Version(1, 5, 30)
  }
}
