// Stand-in for Google Mobile Ads' RewardedAdLoadCallback.
package y5

import com.google.android.gms.ads.d_2

abstract class c_2 {
    // onAdFailedToLoad
    open fun a(adError: d_2) {}

    // onAdLoaded
    open fun b(ad: b_2) {}
}
