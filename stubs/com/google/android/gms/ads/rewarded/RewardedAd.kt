// Stand-in for Google Mobile Ads' RewardedAd: loads at once; once shown it grants one reward and closes.
package com.google.android.gms.ads.rewarded

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.OnUserEarnedRewardListener

class RewardedAd private constructor() {

    // The reward comes on the main thread after show returns, as a real ad's does
    fun show(activity: Activity, rewardListener: OnUserEarnedRewardListener) {
        Handler(Looper.getMainLooper()).post { rewardListener.onRewarded(RewardItem(1)) }
    }

    companion object {
        @JvmStatic
        fun load(context: Context, adUnitId: String, request: AdRequest, loadCallback: RewardedAdLoadCallback) {
            // Called before load returns; real loads call back later.
            loadCallback.onAdLoaded(RewardedAd())
        }
    }
}
