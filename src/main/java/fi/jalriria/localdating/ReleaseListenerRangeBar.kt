/*
 * Range bar that tells a listener when the user releases it. `onTouchEvent` calls
 * `releaseListener` on up or cancel before passing the event to `RangeBar`.
 */
package fi.jalriria.localdating

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import rangebar.RangeBar

class ReleaseListenerRangeBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RangeBar(
    context, attrs, defStyleAttr
) {
    var releaseListener: (()->Unit)? = null

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // While disabled, neither the listener nor the base handling runs.
        if (!isEnabled) return false
        when (event.action) {
            MotionEvent.ACTION_CANCEL -> {
                releaseListener?.let { it.invoke() }
            }
            MotionEvent.ACTION_UP -> {
                releaseListener?.let { it.invoke() }
            }
        }
        return super.onTouchEvent(event)
    }
}
