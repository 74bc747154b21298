// Stand-in for Google Mobile Ads' AdView: a plain empty view, a standard banner's 50 dp tall, whose loads succeed at once.
package g5

import android.content.Context
import android.view.View

class g_2(context: Context) : View(context) {

    private var adListener: a_2? = null

    fun setAdUnitId(adUnitId: String) {}

    fun setAdSize(adSize: e_2) {}

    // Added without layout params, the view would otherwise take all the height its parent offers.
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) =
        setMeasuredDimension(getDefaultSize(suggestedMinimumWidth, widthMeasureSpec), (50 * resources.displayMetrics.density).toInt())

    fun setAdListener(listener: a_2) {
        adListener = listener
    }

    // loadAd
    fun b(request: d_2) {
        adListener?.H()
    }
}
