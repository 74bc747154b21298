// Stand-in for Google Mobile Ads' InterstitialAd: loads at once; once shown it is dismissed at once.
package p5

import ads.AdCallback
import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import g5.d_2

class a_2 private constructor() {

    private var callback: AdCallback? = null

    // setFullScreenContentCallback
    fun setCallback(callback: AdCallback?) {
        this.callback = callback
    }

    // show: the dismissal comes on the main thread after show returns, as a real ad's does
    fun c(activity: Activity) {
        Handler(Looper.getMainLooper()).post { callback?.onAdDismissed() }
    }

    companion object {
        // load
        @JvmStatic
        fun a(context: Context, adUnitId: String, request: d_2, loadCallback: b_2) {
            loadCallback.b(a_2())
        }
    }
}
