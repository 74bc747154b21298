/*
 * Shows an age-range picker whose two pins map bar indices to ages by adding baseAge, and saves
 * the chosen ages under minKey and maxKey. createView sets up the bar from any stored pair and
 * installs a release listener. That listener pulls the pins at least minGap apart and animates
 * them to the corrected spot. updateLabel rebuilds the title text after every pin move. Nothing is
 * stored while the pins move; dismiss writes both ages only when they differ from the stored pair.
 */
package app.terms

import android.animation.ValueAnimator
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.annotation.StringRes
import fi.jalriria.localdating.AppLog
import fi.jalriria.localdating.ReleaseListenerRangeBar
import fi.jalriria.localdating.UserDetails
import resources.LayoutIds
import resources.StringIds
import resources.ViewIds
import rangebar.RangeBar
import rangebar.RangeBarFormatter

/**
 * baseAge is the age at index 0 and maxAgeCap the age of the last tick; minAgeCap is where the
 * left pin is pulled back to once both pins pass it.
 */
class AgeRangeItem (private val userDetails: UserDetails, @StringRes private val titleRes: Int,
                    val baseAge: Int,
                    val maxAgeCap: Int,
                    val minGap: Int,
                    val minAgeCap: Int, private val minKey: String, private val maxKey: String,
                    val showMaxLabel: Boolean) :
    BaseScreen() {

    override val layoutId: Int = LayoutIds.ageRange

    override fun affectsSettings(): Boolean {
        // True when either pin's age differs from its stored int, so a stored 25..40 with pins at
        // 25..41 counts as a change.
        return userDetails.getInt(minKey) != leftAge || userDetails.getInt(maxKey) != rightAge
    }

    override fun createView(container: ViewGroup): View? {

        val result = super.createView(container)

        val rootView = rootView
        rootView?.apply {

            // set range bar
            rangeBar?.apply {
                // Ticks run from baseAge to maxAgeCap, and the code treats each index as one year
                // past baseAge, so 18 and 99 give indices 0..81.
                tickEnd = maxAgeCap.toFloat()
                tickStart = baseAge.toFloat()
                tickCount
                setFormatter(object : RangeBarFormatter {
                    override fun format(value: String?): String? {
                        // Only the tick whose text equals maxAgeCap is relabelled, and only when
                        // showMaxLabel is set; every other value passes through.
                        return if (showMaxLabel && maxAgeCap.toString() == value) {
                            context.getString(StringIds.maxAgeLabel)
                        } else {
                            value
                        }
                    }
                })
                setOnRangeBarChangeListener(object : RangeBar.OnRangeBarChangeListener {
                    override fun onRangeChanged(
                        rangeBar: RangeBar?,
                        leftPinIndex: Int,
                        rightPinIndex: Int,
                        leftPinValue: String?,
                        rightPinValue: String?
                    ) {
                        // The label follows every pin move, while the gap rule waits for the
                        // release listener.
                        updateLabel()
                    }
                })

                // guarantee range gap
                releaseListener = {
                    AppLog.logDebug("LocalDating", "release")
                    var leftValue = leftAge.toFloat()
                    var rightValue = rightAge.toFloat()
                    if (leftValue > minAgeCap && rightValue > minAgeCap) {
                        // Both pins are past minAgeCap, so the left pin is pulled back to it, e.g.
                        // minAgeCap 80 with pins at 85 and 90 gives 80 and 90.
                        AppLog.logDebug("LocalDating", "right pin($rightValue) and leftPin($leftValue) is over min age cap($minAgeCap)")
                        leftValue = minAgeCap.toFloat()
                        AppLog.logDebug("LocalDating", "setting left value to the min age cap point")
                    }
                    var pinDistance = rightValue - leftValue
                    AppLog.logDebug(
                        "LocalDating",
                        "leftValue: $leftValue, rightValue: $rightValue, pinDistance: $pinDistance"
                    )
                    if (pinDistance < minGap) {
                        // The right pin is pushed to left + minGap, and if that passes maxAgeCap
                        // both pins slide down by the overshoot, since offset is negative here:
                        // maxAgeCap 99, minGap 5 and pins 97..98 give right 102, offset -3, then
                        // 94..99.
                        rightValue = leftValue + minGap
                        if (rightValue > maxAgeCap) {
                            val offset = maxAgeCap - rightValue
                            AppLog.logDebug(
                                "LocalDating",
                                "right value $rightValue is $offset past $maxAgeCap"
                            )
                            rightValue += offset
                            leftValue += offset
                        }
                        AppLog.logDebug(
                            "LocalDating",
                            "set right pin to: $rightValue by making a gap of $minGap to left pin $leftValue"
                        )
                    }
                    pinDistance = rightValue - leftValue
                    AppLog.logDebug(
                        "LocalDating",
                        "leftValue: $leftValue, rightValue: $rightValue, pinDistance: $pinDistance"
                    )
                    if (pinDistance < minGap) {
                        // Same repair from the other side: left becomes right - minGap and, if
                        // that falls below baseAge, both pins slide up by the shortfall, e.g.
                        // baseAge 18, minGap 5, right 20 gives left 15, offset 3, then 18..23.
                        leftValue = rightValue - minGap
                        if (leftValue < baseAge) {
                            val offset = baseAge - leftValue
                            AppLog.logDebug(
                                "LocalDating",
                                "left value $leftValue is $offset before $baseAge"
                            )
                            leftValue += offset
                            rightValue += offset
                        }
                        AppLog.logDebug(
                            "LocalDating",
                            "setting left pin to: $leftValue by making a gap of $minGap to right pin $rightValue"
                        )
                    }

                    // animate
                    val leftAge = leftAge
                    val leftAgeChange = leftValue.toInt() - leftAge
                    val rightAge = rightAge
                    val rightAgeChange = rightValue.toInt() - rightAge
                    ValueAnimator.ofFloat(0f, 1f).apply {
                        addUpdateListener {
                            // Each frame moves from the starting ages toward the targets by the
                            // animated fraction, truncated toward zero: leftAge 30, change -5 and
                            // fraction 0.5 give 28, and fraction 1 lands on 25.
                            val currentLeft = leftAge + (leftAgeChange * (it.animatedValue as Float)).toInt()
                            val currentRight = rightAge + (rightAgeChange * (it.animatedValue as Float)).toInt()
                            // The ages are converted back to pin indices and clamped to the bar's
                            // index range before setRangePinsByIndices is called.
                            val left = (currentLeft - baseAge).coerceAtLeast(0)
                            val right = (currentRight - baseAge).coerceAtMost(tickEnd.toInt() - tickStart.toInt())
                            AppLog.logDebug(
                                "LocalDating",
                                "start: $baseAge, currentLeft: $currentLeft, currentRight: $currentRight"
                            )
                            setRangePinsByIndices(left, right)
                        }
                        start()
                    }
                }

                // use previous values
                if (userDetails.hasKey(minKey) && userDetails.hasKey(maxKey)) {
                    // Stored ages become indices by subtracting baseAge, so baseAge 18 with a
                    // stored 25..40 sets indices 7..22; left is clamped at 0 and right at the last
                    // index.
                    val currentLeft = userDetails.getInt(minKey) - baseAge
                    val currentRight = userDetails.getInt(maxKey) - baseAge
                    AppLog.logDebug(
                        "LocalDating",
                        "start: $baseAge, currentLeft: $currentLeft, currentRight: $currentRight"
                    )
                    setRangePinsByIndices(currentLeft.coerceAtLeast(0), currentRight.coerceAtMost(tickEnd.toInt() - tickStart.toInt()))
                }
            }

            // set close button listener
            findViewById<Button>(ViewIds.closeButton).setOnClickListener {
                dismiss()
            }

            // set initial labels
            updateLabel()
        }
        return result
    }

    override fun hasStoredValue(): Boolean {
        return userDetails.hasKey(minKey) && userDetails.hasKey(maxKey)
    }

    override fun dismiss() {
        // Ages are read from the bar and saved before the base dismissal runs, and only when they
        // differ from the stored pair.
        if (affectsSettings()) {
            notifySettingsChanged()
        }
        super.dismiss()
    }

    override fun notifySettingsChanged(): Boolean {
        // Writes both keys after the base notification and always reports true.
        super.notifySettingsChanged()
        userDetails.putInt(minKey, leftAge)
        userDetails.putInt(maxKey, rightAge)
        return true
    }

    /**
     * Looked up from rootView on every access, so it is null until the view exists.
     */
    val rangeBar: ReleaseListenerRangeBar?
        get() = rootView?.findViewById(ViewIds.rangeBar)

    fun updateLabel() {
        val rootView = rootView ?: return
        rootView.findViewById<ReleaseListenerRangeBar>(ViewIds.rangeBar).apply {
            // Indices are read straight from the bar; the right age shows the max label instead
            // when it sits at maxAgeCap and showMaxLabel is set.
            val leftAge = baseAge + leftIndex
            val rightAge = baseAge + rightIndex
            rootView.findViewById<TextView>(ViewIds.ageBetween).text =
                context.getString(titleRes, leftAge.toString(), if (rightAge == maxAgeCap && showMaxLabel) context.getString(StringIds.maxAgeLabel) else rightAge.toString())
        }
    }

    /**
     * Falls back to baseAge when no bar is reachable.
     */
    val leftAge
        get() = baseAge + (rangeBar?.leftIndex ?: 0)

    val rightAge
        get() = baseAge + (rangeBar?.rightIndex ?: 0)
}
