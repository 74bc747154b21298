/*
 * Runs one wizard page that asks for the birth date. The page keeps a pending date in
 * selectedDate: it starts from the stored value and is replaced by each pick that
 * DatePickerFragment reports back through its callback. Nothing is written to UserDetails until
 * the page is dismissed; then affectsSettings decides whether notifySettingsChanged stores the
 * pending date under key. The close button will not leave the page until some date exists.
 */
package terms

import android.app.DatePickerDialog
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.DatePicker
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import app.terms.BaseScreen
import fi.jalriria.localdating.UserDetails
import java.text.DateFormat
import java.util.Calendar
import java.util.Date
import resources.LayoutIds
import resources.StringIds
import resources.ViewIds

/**
 * Wizard page for the birth date, stored as a date under [key]. The date is picked in a date
 * picker dialog shown with [fragmentManager]; the page can be left once a date is chosen.
 */
class BirthDateItem(private val userDetails: UserDetails, private val key: String,
                    private val fragmentManager: FragmentManager) : BaseScreen() {

    override val layoutId: Int = LayoutIds.birthDateItem

    /**
     * The date chosen on this page, starting with the stored one.
     */
    private var selectedDate: Date? = null

    /**
     * False while no date is pending, so leaving without a pick stores nothing; picking the date
     * already stored is also no change.
     */
    override fun affectsSettings(): Boolean {
        val selectedDate = selectedDate ?: return false
        return !userDetails.hasKey(key) || userDetails.getDate(key) != selectedDate
    }

    override fun createView(container: ViewGroup): View? {
        val result = super.createView(container)
        // Loads the stored date only when nothing is pending, so building the view again keeps a
        // date picked but not yet saved.
        if (selectedDate == null && userDetails.hasKey(key)) {
            selectedDate = userDetails.getDate(key)
        }
        rootView?.apply {
            findViewById<TextView>(ViewIds.dateText).setOnClickListener {
                showDatePicker()
            }
            // With no date yet, the close button opens the picker instead of leaving, so the page
            // cannot be finished without a date.
            findViewById<Button>(ViewIds.closeButton).setOnClickListener {
                if (selectedDate == null) {
                    showDatePicker()
                } else {
                    dismiss()
                }
            }
        }
        updateLabel()
        return result
    }

    private fun showDatePicker() {
        // Without a chosen date the picker opens 18 years back from today.
        val initial = Calendar.getInstance().apply {
            val selectedDate = selectedDate
            if (selectedDate != null) {
                time = selectedDate
            } else {
                // Example: opened with no date, the picker shows today's day and month eighteen
                // years earlier.
                add(Calendar.YEAR, -18)
            }
        }
        DatePickerFragment().apply {
            // The start date goes in the dialog's arguments as milliseconds; onCreateDialog reads
            // it back.
            arguments = Bundle().apply { putLong("date", initial.timeInMillis) }
            // A pick only changes the pending date and the label; storing waits for dismiss.
            onDatePicked = { date ->
                selectedDate = date
                updateLabel()
            }
        }.show(fragmentManager, "birth_date_picker")
    }

    private fun updateLabel() {
        val rootView = rootView ?: return
        rootView.findViewById<TextView>(ViewIds.dateText).text = selectedDate?.let {
            DateFormat.getDateInstance(DateFormat.LONG).format(it)
        } ?: rootView.context.getString(StringIds.chooseBirthDate)
    }

    override fun hasStoredValue(): Boolean = userDetails.hasKey(key)

    override fun dismiss() {
        if (affectsSettings()) {
            notifySettingsChanged()
        }
        super.dismiss()
    }

    override fun notifySettingsChanged(): Boolean {
        super.notifySettingsChanged()
        // Writes only when a date is pending; the return value is true either way.
        selectedDate?.let { userDetails.putDate(key, it) }
        return true
    }

    /**
     * Date picker dialog; the picked day (at midnight) goes to [onDatePicked].
     */
    class DatePickerFragment : DialogFragment(), DatePickerDialog.OnDateSetListener {

        var onDatePicked: ((Date) -> Unit)? = null

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val calendar = Calendar.getInstance()
            // getLong gives 0 for a missing key, so the current time is the fallback only when
            // there are no arguments at all.
            calendar.timeInMillis = arguments?.getLong("date") ?: calendar.timeInMillis
            return DatePickerDialog(
                requireContext(),
                this,
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)
            )
        }

        override fun onDateSet(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
            val calendar = Calendar.getInstance()
            // clear() zeroes the time fields, so two picks of the same day give equal Dates and
            // compare equal in affectsSettings. Month is zero-based in both DatePicker and
            // Calendar, so it passes through unchanged.
            calendar.clear()
            calendar.set(year, month, dayOfMonth)
            onDatePicked?.invoke(calendar.time)
        }
    }
}
