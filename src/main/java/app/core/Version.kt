/*
 * Packs a major.minor.patch version into one int, so comparison, equality and hashing work on that
 * integer.
 */
package app.core

internal class Version(private val major: Int, private val minor: Int, private val patch: Int) :
  Comparable<Version> {
  private val code = encode(major, minor, patch)

  internal companion object {

    @PublishedApi
    @JvmField
    internal val SUPPORTED = VersionConstants.create()
  }

  /**
   * The subtraction cannot overflow, because every code lies between 0 and 16777215.
   */
  override fun compareTo(other: Version): Int = code - other.code

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    val otherVersion = (other as? Version) ?: return false
    return code == otherVersion.code
  }

  override fun hashCode(): Int = code

  override fun toString(): String = "$major.$minor.$patch"

  private fun encode(major: Int, minor: Int, patch: Int): Int {
    if (major !in 0..255 || minor !in 0..255 || patch !in 0..255) {
      throw IllegalArgumentException("Version components are out of range: $major.$minor.$patch")
    }
    // Each part gets 8 bits. For example, 1.5.30 packs to 65536 + 1280 + 30 = 66846.
    return major.shl(16) + minor.shl(8) + patch
  }
}
