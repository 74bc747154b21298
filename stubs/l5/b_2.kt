// Stand-in for Google Mobile Ads' InitializationStatus.
package l5

class b_2 internal constructor() {
    override fun toString(): String = "InitializationStatus[complete]"
}
