/*
 * RecyclerView that passes each onScrollChanged call, with its new and old offsets, to an optional
 * RangeChangeListener.
 */
package fi.jalriria.localdating.pages

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.RecyclerView
import app.terms.RangeChangeListener

class ScrollListenableRecyclerView @JvmOverloads constructor(
    context: Context, attributeSet: AttributeSet? = null, defStyleAttr: Int = 0
) : RecyclerView(context, attributeSet, defStyleAttr) {

    var recyclerViewScrollListener: RangeChangeListener? = null

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        // Nothing happens while the listener is null.
        recyclerViewScrollListener?.onRangeChanged(l, t, oldl, oldt)
    }
}
