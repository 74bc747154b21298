// Stand-in for Google Mobile Ads' LoadAdError (never produced: stand-in loads succeed).
package com.google.android.gms.ads

class LoadAdError(val message: String) {

    override fun toString(): String = message
}
