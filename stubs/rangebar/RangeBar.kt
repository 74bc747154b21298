// Stand-in for the material range bar library's RangeBar: a view with two thumbs over tick indices, pin labels through a formatter, and a change listener.
package rangebar

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs
import kotlin.math.roundToInt

/** Formats a pin's value for its label. */
interface RangeBarFormatter {
    fun format(value: String?): String?
}

open class RangeBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /** Told whenever a thumb moves to another tick. */
    interface OnRangeBarChangeListener {
        fun onRangeChanged(rangeBar: RangeBar?, leftPinIndex: Int, rightPinIndex: Int, leftPinValue: String?, rightPinValue: String?)
    }

    private val tickInterval = 1f
    private var formatter: RangeBarFormatter? = null
    private var changeListener: OnRangeBarChangeListener? = null
    /** 0 left thumb, 1 right thumb, -1 none: the thumb being dragged. */
    private var draggedThumb = -1

    private val density = resources.displayMetrics.density
    private val barPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.LTGRAY; strokeWidth = 2 * density }
    private val rangePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(0xE9, 0x1E, 0x63); strokeWidth = 4 * density }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.DKGRAY; textSize = 12 * density; textAlign = Paint.Align.CENTER }

    /** Value of the first tick; setting it puts the thumbs at both ends. */
    var tickStart = 0f
        set(value) {
            field = value
            resetThumbs()
        }

    /** Value of the last tick; setting it puts the thumbs at both ends. */
    var tickEnd = 5f
        set(value) {
            field = value
            resetThumbs()
        }

    val tickCount: Int
        get() = ((tickEnd - tickStart) / tickInterval).toInt() + 1

    /** Tick index of the left thumb. */
    var leftIndex = 0
        private set
    /** Tick index of the right thumb. */
    var rightIndex = tickCount - 1
        private set

    fun setFormatter(formatter: RangeBarFormatter) {
        this.formatter = formatter
        invalidate()
    }

    fun setOnRangeBarChangeListener(listener: OnRangeBarChangeListener) {
        changeListener = listener
    }

    /** Puts the thumbs on tick indices [left] and [right] (kept inside the bar, left first). */
    fun setRangePinsByIndices(left: Int, right: Int) {
        // Out-of-range indices are clamped here; the library's RangeBar throws
        // IllegalArgumentException for them.
        val last = tickCount - 1
        val l = left.coerceIn(0, last)
        moveThumbs(l, right.coerceIn(l, last))
    }

    private fun resetThumbs() {
        leftIndex = 0
        rightIndex = maxOf(tickCount - 1, 0)
        invalidate()
    }

    private fun moveThumbs(left: Int, right: Int) {
        if (left == leftIndex && right == rightIndex) return
        leftIndex = left
        rightIndex = right
        invalidate()
        changeListener?.onRangeChanged(this, leftIndex, rightIndex, pinValue(leftIndex), pinValue(rightIndex))
    }

    /** The value at tick [index] as text: whole numbers without decimals. */
    private fun pinValue(index: Int): String {
        val value = tickStart + index * tickInterval
        return if (value == value.toInt().toFloat()) value.toInt().toString() else value.toString()
    }

    private fun pinLabel(index: Int) = formatter?.format(pinValue(index)) ?: pinValue(index)

    private val barLeft get() = paddingLeft + 16 * density
    private val barRight get() = width - paddingRight - 16 * density

    private fun xOf(index: Int): Float {
        val steps = maxOf(tickCount - 1, 1)
        return barLeft + (barRight - barLeft) * index / steps
    }

    private fun indexAt(x: Float): Int {
        val steps = maxOf(tickCount - 1, 1)
        val span = maxOf(barRight - barLeft, 1f)
        return ((x - barLeft) / span * steps).roundToInt().coerceIn(0, tickCount - 1)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val wanted = (56 * density).toInt() + paddingTop + paddingBottom
        setMeasuredDimension(
            getDefaultSize(suggestedMinimumWidth, widthMeasureSpec),
            resolveSize(wanted, heightMeasureSpec)
        )
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val y = height - paddingBottom - 16 * density
        val left = xOf(leftIndex)
        val right = xOf(rightIndex)
        canvas.drawLine(barLeft, y, barRight, y, barPaint)
        canvas.drawLine(left, y, right, y, rangePaint)
        canvas.drawCircle(left, y, 8 * density, rangePaint)
        canvas.drawCircle(right, y, 8 * density, rangePaint)
        canvas.drawText(pinLabel(leftIndex), left, y - 16 * density, textPaint)
        canvas.drawText(pinLabel(rightIndex), right, y - 16 * density, textPaint)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // The nearer thumb is taken; on a tie, the one on the side of the touch.
                val toLeft = abs(event.x - xOf(leftIndex))
                val toRight = abs(event.x - xOf(rightIndex))
                draggedThumb = if (toLeft < toRight || (toLeft == toRight && event.x < xOf(leftIndex))) 0 else 1
                parent?.requestDisallowInterceptTouchEvent(true)
                dragTo(event.x)
            }
            MotionEvent.ACTION_MOVE -> dragTo(event.x)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> draggedThumb = -1
        }
        return true
    }

    private fun dragTo(x: Float) {
        val index = indexAt(x)
        when (draggedThumb) {
            0 -> moveThumbs(minOf(index, rightIndex), rightIndex)
            1 -> moveThumbs(leftIndex, maxOf(index, leftIndex))
        }
    }
}
