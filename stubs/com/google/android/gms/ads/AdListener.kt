// Stand-in for Google Mobile Ads' AdListener.
package com.google.android.gms.ads

abstract class AdListener {
    open fun onAdClicked() {}

    open fun onAdClosed() {}

    open fun onAdFailedToLoad(errorCode: Int) {}

    open fun onAdFailedToLoad(adError: LoadAdError) {}

    open fun onAdImpression() {}

    open fun onAdLeftApplication() {}

    open fun onAdLoaded() {}

    open fun onAdOpened() {}
}
