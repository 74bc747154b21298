// Stand-in for Google Mobile Ads' AdSize.
package g5

import android.content.Context

class e_2 private constructor(val width: Int) {

    companion object {
        // getCurrentOrientationAnchoredAdaptiveBannerAdSize
        @JvmStatic
        fun a(context: Context, width: Int): e_2 = e_2(width)
    }
}
