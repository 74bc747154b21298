package fi.jalriria.localdating

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

class RefreshCallback(private val layout: SwipeRefreshLayout, private val app: MainApplication) :
    SwipeRefreshLayout.OnRefreshListener {
    /**
     * The spinner is cleared at once; the data load is only enqueued, not awaited.
     */
    override fun onRefresh() {
        layout.isRefreshing = false
        app.enqueueDataLoad()
    }
}
