// Stand-in for the card stack view library's view (com.yuyakaido.android.cardstackview.CardStackView): a RecyclerView whose CardStackLayoutManager shows the top card; drags, swipe() and rewind() go to it.
package com.yuyakaido.android.cardstackview

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.hypot

open class CardStackView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : RecyclerView(context, attrs, defStyle) {

    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var downX = 0f
    private var downY = 0f
    private var dragging = false

    /**
     * Any other layout manager leaves swipe, rewind and drags doing nothing here, while the
     * library's CardStackView rejects it in setLayoutManager with IllegalArgumentException.
     */
    private val cardManager: CardStackLayoutManager?
        get() = layoutManager as? CardStackLayoutManager

    /** Swipes the top card as the manager's SwipeAnimationSetting says. */
    fun swipe() {
        // The card is gone at once, without the animation the library plays for the setting's
        // duration.
        cardManager?.swipeTop()
    }

    /** Brings the last swiped card back on top. */
    fun rewind() {
        cardManager?.rewindTop()
    }

    override fun onInterceptTouchEvent(e: MotionEvent): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = e.x
                downY = e.y
                dragging = false
            }
            MotionEvent.ACTION_MOVE ->
                if (!dragging && hypot(e.x - downX, e.y - downY) > touchSlop) dragging = true
        }
        return dragging || super.onInterceptTouchEvent(e)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(e: MotionEvent): Boolean {
        val manager = cardManager ?: return super.onTouchEvent(e)
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = e.x
                downY = e.y
            }
            MotionEvent.ACTION_MOVE -> {
                dragging = true
                manager.drag(e.x - downX, e.y - downY)
            }
            MotionEvent.ACTION_UP -> {
                if (dragging) manager.release(e.x - downX, e.y - downY, false)
                dragging = false
            }
            MotionEvent.ACTION_CANCEL -> {
                if (dragging) manager.release(0f, 0f, true)
                dragging = false
            }
        }
        return true
    }
}
