// Stand-in for Google Mobile Ads' InterstitialAdLoadCallback.
package p5

import com.google.android.gms.ads.d_2

abstract class b_2 {
    // onAdFailedToLoad
    open fun a(adError: d_2) {}

    // onAdLoaded
    open fun b(interstitialAd: a_2) {}
}
