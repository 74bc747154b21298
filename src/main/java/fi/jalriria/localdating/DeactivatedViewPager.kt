/*
 * ViewPager whose swiping can be switched off at runtime.
 */
package fi.jalriria.localdating

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

class DeactivatedViewPager(context: Context, attrs: AttributeSet?) : ViewPager(context, attrs) {

    /**
     * Starts true, so the pager acts as a normal ViewPager until setPagingEnabled(false).
     */
    private var pagingEnabled: Boolean = true

    /**
     * While disabled, never intercepts, so child views keep their touches.
     */
    override fun onInterceptTouchEvent(event: MotionEvent?): Boolean {
        return if (pagingEnabled) {
            super.onInterceptTouchEvent(event)
        } else false
    }

    /**
     * Returning false declines the gesture, so drags do not change pages.
     */
    override fun onTouchEvent(ev: MotionEvent?): Boolean {
        return if (pagingEnabled) {
            super.onTouchEvent(ev)
        } else false
    }

    fun setPagingEnabled(pagingEnabled: Boolean) {
        this.pagingEnabled = pagingEnabled
    }
}
