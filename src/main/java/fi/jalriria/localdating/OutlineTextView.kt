/*
 * Draws the text twice, first as a stroked outline in its own colour and then filled in the normal
 * text colour. Stroke colour and width come from XML attributes, defaulting to the current text
 * colour and zero. A zero width means the text is drawn the ordinary way. The drawingOutline flag
 * is set for the duration of the two-pass draw so that the temporary colour changes do not trigger
 * redraws.
 */
package fi.jalriria.localdating

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.text.TextPaint
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import app.chat.spToPx

class OutlineTextView : AppCompatTextView {
    /**
     * Holds the value after setStrokeWidth has converted it with spToPx, not the raw attribute
     * value.
     */
    private var strokeWidth = 0f
    private var defaultStrokeWidth = 0f
    private var strokeColor = 0
    private var drawingOutline = false

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        applyAttributes(context, attrs)
    }

    private fun applyAttributes(context: Context?, attrs: AttributeSet?) {
        if (attrs != null) {
            // Every value is read before recycle, because the TypedArray must not be used after it
            // is returned.
            context?.obtainStyledAttributes(attrs, R.styleable.OutlineTextView)!!.apply {
                strokeColor = getColor(R.styleable.OutlineTextView_strokeColor, currentTextColor)
                strokeWidth = getFloat(R.styleable.OutlineTextView_strokeWidth, defaultStrokeWidth)

                recycle()
            }
        } else {
            strokeColor = currentTextColor
            strokeWidth = defaultStrokeWidth
        }
        // The raw value is routed through setStrokeWidth so that the stored width is converted by
        // spToPx.
        setStrokeWidth(strokeWidth)
    }

    // Redraws triggered by the colour swaps in onDraw are ignored while the outline is drawn.
    override fun invalidate() {
        if (drawingOutline) return
        super.invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        if (strokeWidth > 0) {
            drawingOutline = true
            val textPaint: TextPaint = paint
            val textColor = currentTextColor
            textPaint.style = Paint.Style.STROKE
            textPaint.strokeWidth = strokeWidth
            setTextColor(strokeColor)
            super.onDraw(canvas)
            // The original colour is restored before the fill pass so the text body keeps its
            // normal colour.
            setTextColor(textColor)
            textPaint.style = Paint.Style.FILL
            super.onDraw(canvas)
            drawingOutline = false
        } else {
            super.onDraw(canvas)
        }
    }

    /**
     * This does not request a redraw, so the new colour shows on the next draw.
     */
    fun setStrokeColor(strokeColor: Int) {
        this.strokeColor = strokeColor
    }

    /**
     * Takes a value in sp and stores the spToPx result used by onDraw.
     */
    fun setStrokeWidth(strokeWidth: Float) {
        this.strokeWidth = context.spToPx(strokeWidth).toFloat()
    }
}
