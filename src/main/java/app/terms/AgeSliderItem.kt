/*
 * Lets the user pick one age with a SeekBar whose progress 0..maxAge-minAge maps to
 * minAge..maxAge, and stores it as a float under valueKey. The value passes through localeToUnits
 * before storing and unitsToLocale after reading, so the bar and label work in locale units. The
 * label follows every progress change, and dismiss saves only when the value has moved.
 */
package app.terms

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.SeekBar
import android.widget.TextView
import androidx.annotation.StringRes
import app.dating.ui.localeToUnits
import app.dating.ui.unitsToLocale
import fi.jalriria.localdating.UserDetails
import resources.LayoutIds
import resources.ViewIds
import java.util.Locale
import kotlin.math.absoluteValue
import kotlin.math.roundToInt

class AgeSliderItem(private val userDetails: UserDetails, private val valueKey: String,
                    private val minAge: Int,
                    private val maxAge: Int,
                    private val defaultAge: Int,
                    @StringRes private val labelResId: Int) :
    BaseScreen() {

    override val layoutId: Int = LayoutIds.ageSlider

    private val selectedValue: Float
        get() {
            return Locale.getDefault().localeToUnits(progressAge.toFloat())
        }

    private val progressAge: Int
        get() {
            // Progress is offset by minAge; before the view exists the result falls back to
            // minAge.
            return rootView?.findViewById<SeekBar>(ViewIds.seekBar)?.progress.let {
                if (it == null) {
                    minAge
                } else {
                    it + minAge
                }
            }
        }

    override fun affectsSettings(): Boolean {
        // Floats are compared with a 0.001 tolerance so that round-off from the unit conversion is
        // not taken as a change.
        return userDetails.getFloat(valueKey).minus(selectedValue).absoluteValue > 0.001
    }

    override fun createView(container: ViewGroup): View? {

        val result = super.createView(container)

        val rootView = rootView
        rootView?.apply {

            val seekBar = findViewById<SeekBar>(ViewIds.seekBar)
            // Progress spans 0..maxAge-minAge, e.g. 18..99 gives 0..81.
            seekBar.max = maxAge - minAge

            if (hasStoredValue()) {
                // The stored value is converted back to locale units and rounded to the nearest
                // whole number, so round-off does not show one less. A stored value outside
                // minAge..maxAge gives progress outside 0..max, which the SeekBar limits.
                val current = Locale.getDefault().unitsToLocale(userDetails.getFloat(valueKey))
                seekBar.progress = current.roundToInt() - minAge
            } else {
                // Without a stored value the bar starts at defaultAge, e.g. 30 with minAge 18
                // gives progress 12.
                seekBar.progress = defaultAge - minAge
            }

            // set close button listener
            findViewById<Button>(ViewIds.closeButton).setOnClickListener {
                dismiss()
            }

            seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(
                    seekBar: SeekBar?,
                    progress: Int,
                    fromUser: Boolean
                ) {
                    updateLabel()
                }

                override fun onStartTrackingTouch(seekBar: SeekBar?) {

                }

                override fun onStopTrackingTouch(seekBar: SeekBar?) {

                }
            })

            // set initial labels
            updateLabel()
        }
        return result
    }

    override fun hasStoredValue(): Boolean {
        return userDetails.hasKey(valueKey)
    }

    override fun dismiss() {
        // The value is saved before the base dismissal runs, and only when it differs from the
        // stored float by more than the tolerance.
        if (affectsSettings()) {
            notifySettingsChanged()
        }
        super.dismiss()
    }

    override fun notifySettingsChanged(): Boolean {
        super.notifySettingsChanged()
        userDetails.putFloat(valueKey, selectedValue)
        return true
    }

    fun updateLabel() {
        val rootView = rootView ?: return
        rootView.findViewById<TextView>(ViewIds.ageBetween).apply {
            // Shows progressAge, the age in locale units, not the converted value that gets
            // stored.
            text = rootView.context.getString(labelResId, progressAge)
        }
    }
}
