// Stand-in for Google Mobile Ads' AdView: a plain empty view whose loads succeed at once.
package g5

import android.content.Context
import android.view.View

class g_2(context: Context) : View(context) {

    private var adListener: a_2? = null

    fun setAdUnitId(adUnitId: String) {}

    fun setAdSize(adSize: e_2) {}

    fun setAdListener(listener: a_2) {
        adListener = listener
    }

    // loadAd
    fun b(request: d_2) {
        adListener?.H()
    }
}
