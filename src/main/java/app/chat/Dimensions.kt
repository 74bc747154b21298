package app.chat

import android.util.TypedValue
import android.content.Context

/**
 * Converts sp units to pixels.
 * @param sp The value in sp units.
 * @return The integer pixel value as [Int].
 */
fun Context.spToPx(sp: Float): Int {
    // Perform the conversion.
    return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP, sp, resources.displayMetrics).toInt()
}
