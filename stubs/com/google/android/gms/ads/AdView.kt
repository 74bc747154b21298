// Stand-in for Google Mobile Ads' AdView: a plain empty view, a standard banner's 50 dp tall, whose loads succeed at once.
package com.google.android.gms.ads

import android.content.Context
import android.view.View

class AdView(context: Context) : View(context) {

    private var adListener: AdListener? = null

    /**
     * Unit id and size are ignored here.
     */
    fun setAdUnitId(adUnitId: String) {}

    fun setAdSize(adSize: AdSize) {}

    // Added without layout params, the view would otherwise take all the height its parent offers.
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) =
        setMeasuredDimension(getDefaultSize(suggestedMinimumWidth, widthMeasureSpec), (50 * resources.displayMetrics.density).toInt())

    fun setAdListener(listener: AdListener) {
        adListener = listener
    }

    fun loadAd(request: AdRequest) {
        adListener?.onAdLoaded()
    }
}
