package app.terms

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SnapHelper

object PagerHelper {
    /**
     * Adapter position of the item the snap helper snaps to, 0 when nothing is laid out yet.
     */
    fun currentPage(snapHelper: SnapHelper, recyclerView: RecyclerView): Int {
        val layoutManager = recyclerView.layoutManager ?: return 0
        val snapView = snapHelper.findSnapView(layoutManager) ?: return 0
        // Positions start at 0, so a result of 0 may mean the first page or no layout.
        return layoutManager.getPosition(snapView)
    }
}
