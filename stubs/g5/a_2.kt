// Stand-in for Google Mobile Ads' AdListener.
package g5

import com.google.android.gms.ads.d_2

abstract class a_2 {
    // onAdClicked
    open fun z() {}

    // onAdClosed
    open fun A() {}

    // onAdFailedToLoad(int)
    open fun B(errorCode: Int) {}

    // onAdFailedToLoad(LoadAdError)
    open fun C(adError: d_2) {}

    // onAdImpression
    open fun F() {}

    // onAdLeftApplication
    open fun G() {}

    // onAdLoaded
    open fun H() {}

    // onAdOpened
    open fun I() {}
}
