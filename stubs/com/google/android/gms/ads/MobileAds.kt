// Stand-in for Google Mobile Ads' MobileAds: initialization completes at once.
package com.google.android.gms.ads

import android.content.Context
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener

object MobileAds {
    @JvmStatic
    fun initialize(context: Context, listener: OnInitializationCompleteListener) {
        // Called before initialize returns, unlike the real SDK.
        listener.onInitializationComplete(InitializationStatus())
    }
}
