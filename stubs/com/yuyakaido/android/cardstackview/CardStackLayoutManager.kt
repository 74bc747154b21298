// Stand-in for the card stack view library's layout manager (com.yuyakaido.android.cardstackview.CardStackLayoutManager): lays out the top cards, tracks the top position, swipes and rewinds, and tells its CardStackListener.
package com.yuyakaido.android.cardstackview

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.abs

/** The state of the stack: the adapter position of the card on top. */
class CardStackState {
    var topPosition = 0
}

class CardStackLayoutManager(
    context: Context?,
    private val listener: CardStackListener
) : RecyclerView.LayoutManager() {

    val cardStackState = CardStackState()

    /**
     * Top is allowed by default here; the library's default directions are only Left and Right.
     */
    private var directions: List<Direction> = listOf(Direction.Left, Direction.Right, Direction.Top)
    private var swipeSetting = SwipeAnimationSetting.Builder().build()
    private val mainHandler = Handler(Looper.getMainLooper())
    private var appearedPosition = RecyclerView.NO_POSITION
    private var dragDirection: Direction? = null
    private var dragRatio = 0f

    val topPosition: Int
        get() = cardStackState.topPosition

    /** The directions a card may be dragged away in. */
    fun setDirections(directions: List<Direction>) {
        this.directions = directions
    }

    /** The direction (and duration, interpolator) of the next swipe() calls. */
    fun setSwipeAnimationSetting(setting: SwipeAnimationSetting) {
        swipeSetting = setting
    }

    override fun generateDefaultLayoutParams() = RecyclerView.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
    )

    override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
        detachAndScrapAttachedViews(recycler)
        val top = topPosition
        val last = minOf(state.itemCount, top + VISIBLE_COUNT) - 1
        val width = width - paddingLeft - paddingRight
        val height = height - paddingTop - paddingBottom
        // Added from the bottom card up, so the top card is drawn last, over the others.
        for (position in last downTo top) {
            val view = recycler.getViewForPosition(position)
            addView(view)
            view.measure(
                View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY)
            )
            layoutDecorated(view, paddingLeft, paddingTop, paddingLeft + width, paddingTop + height)
            val scale = 1f - SCALE_STEP * (position - top)
            view.translationX = 0f
            view.translationY = 0f
            view.rotation = 0f
            view.scaleX = scale
            view.scaleY = scale
        }
    }

    override fun onLayoutCompleted(state: RecyclerView.State) {
        super.onLayoutCompleted(state)
        val top = topPosition
        if (top < state.itemCount && top != appearedPosition) {
            appearedPosition = top
            // Told after the layout pass, not inside it.
            mainHandler.post {
                if (topPosition == top) listener.onCardAppeared(findViewByPosition(top), top)
            }
        }
    }

    override fun scrollToPosition(position: Int) {
        cardStackState.topPosition = position.coerceIn(0, maxOf(itemCount, 0))
        requestLayout()
    }

    override fun canScrollHorizontally() = false

    override fun canScrollVertically() = false

    /** Swipes the top card away in the swipe setting's direction. */
    internal fun swipeTop() {
        swipeTop(swipeSetting.direction)
    }

    /**
     * The card goes at once. The setting's duration and interpolator are ignored here, where the
     * library animates the swipe.
     */
    private fun swipeTop(direction: Direction) {
        val top = topPosition
        if (top >= itemCount) return
        listener.onCardDisappeared(findViewByPosition(top), top)
        cardStackState.topPosition = top + 1
        requestLayout()
        listener.onCardSwiped(direction)
    }

    internal fun rewindTop() {
        val top = topPosition
        if (top <= 0) return
        cardStackState.topPosition = top - 1
        requestLayout()
        listener.onCardRewound()
    }

    /** Moves the top card with a drag of ([dx], [dy]) pixels. */
    internal fun drag(dx: Float, dy: Float) {
        val view = findViewByPosition(topPosition) ?: return
        view.translationX = dx
        view.translationY = dy
        view.rotation = MAX_ROTATION * dx / maxOf(width, 1)
        val horizontal = abs(dx) >= abs(dy)
        dragDirection = when {
            horizontal -> if (dx < 0) Direction.Left else Direction.Right
            else -> if (dy < 0) Direction.Top else Direction.Bottom
        }
        dragRatio = minOf(1f, if (horizontal) abs(dx) / maxOf(width, 1) else abs(dy) / maxOf(height, 1))
        listener.onCardDragging(dragDirection, dragRatio)
    }

    /**
     * Ends a drag at ([dx], [dy]): far enough in an allowed direction swipes the card; otherwise,
     * or when [cancelled], the card goes back.
     */
    internal fun release(dx: Float, dy: Float, cancelled: Boolean) {
        if (!cancelled) drag(dx, dy)
        val direction = dragDirection
        findViewByPosition(topPosition)?.apply {
            translationX = 0f
            translationY = 0f
            rotation = 0f
        }
        if (!cancelled && direction != null && dragRatio >= SWIPE_THRESHOLD && direction in directions) {
            swipeTop(direction)
        } else {
            listener.onCardCanceled()
        }
        dragDirection = null
        dragRatio = 0f
    }

    companion object {
        private const val VISIBLE_COUNT = 3
        private const val SCALE_STEP = 0.05f
        private const val MAX_ROTATION = 20f
        private const val SWIPE_THRESHOLD = 0.3f
    }
}
