/*
 * Declares a callback that reports a range change as four index values.
 */
package app.terms

interface RangeChangeListener {
    fun onRangeChanged(leftPinIndex: Int, rightPinIndex: Int, leftIndex: Int, rightIndex: Int)
}
