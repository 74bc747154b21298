// Stand-in for Google Mobile Ads' MobileAds: initialization completes at once.
package g5

import android.content.Context

object m_2 {
    // initialize
    @JvmStatic
    fun a(context: Context, listener: l5.c_2) {
        listener.a(l5.b_2())
    }
}
