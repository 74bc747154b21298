// Stand-in for Google Mobile Ads' InitializationStatus.
package com.google.android.gms.ads.initialization

class InitializationStatus internal constructor() {
    override fun toString(): String = "InitializationStatus[complete]"
}
