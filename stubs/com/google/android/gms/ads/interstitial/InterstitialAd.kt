// Stand-in for Google Mobile Ads' InterstitialAd: loads at once; once shown it is dismissed at once.
package com.google.android.gms.ads.interstitial

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback

class InterstitialAd private constructor() {

    private var callback: FullScreenContentCallback? = null

    fun setFullScreenContentCallback(callback: FullScreenContentCallback?) {
        this.callback = callback
    }

    // The dismissal comes on the main thread after show returns, as a real ad's does
    fun show(activity: Activity) {
        Handler(Looper.getMainLooper()).post { callback?.onAdDismissed() }
    }

    companion object {
        @JvmStatic
        fun load(context: Context, adUnitId: String, request: AdRequest, loadCallback: InterstitialAdLoadCallback) {
            // Called before load returns; real loads call back later.
            loadCallback.onAdLoaded(InterstitialAd())
        }
    }
}
