// Stand-in for Google Mobile Ads' LoadAdError (never produced: stand-in loads succeed).
package com.google.android.gms.ads

class d_2(private val message: String) {

    // getMessage
    fun c(): String = message

    override fun toString(): String = message
}
