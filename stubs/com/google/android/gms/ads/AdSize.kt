// Stand-in for Google Mobile Ads' AdSize.
package com.google.android.gms.ads

import android.content.Context

/**
 * Holds only a width; the real AdSize also has a height.
 */
class AdSize private constructor(val width: Int) {

    companion object {
        @JvmStatic
        fun getCurrentOrientationAnchoredAdaptiveBannerAdSize(context: Context, width: Int): AdSize = AdSize(width)
    }
}
