// Stand-in for Google Mobile Ads' RewardedAd: loads at once; once shown it grants one reward and closes.
package y5

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import g5.d_2
import g5.o_2
import rewards.Reward

class b_2 private constructor() {

    // show: the reward comes on the main thread after show returns, as a real ad's does
    fun b(activity: Activity, rewardListener: o_2) {
        Handler(Looper.getMainLooper()).post { rewardListener.onRewarded(Reward(1)) }
    }

    companion object {
        // load
        @JvmStatic
        fun a(context: Context, adUnitId: String, request: d_2, loadCallback: c_2) {
            loadCallback.b(b_2())
        }
    }
}
