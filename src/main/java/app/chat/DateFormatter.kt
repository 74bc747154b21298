/*
 * Labels a message date by comparing it with local midnight of today and of yesterday. Only dates
 * before yesterday's midnight get the locale's date format.
 */
package app.chat

import android.content.Context
import android.text.format.DateFormat
import java.util.Calendar
import java.util.Date

class DateFormatter {

    companion object {

        /**
         * Formats [date] relative to today: today, yesterday or a plain date.
         */
        fun formatRelative(context: Context, date: Date?): CharSequence {
            val calendar: Calendar = Calendar.getInstance()
            calendar.time = date

            val today: Calendar = Calendar.getInstance()
            // Truncating to midnight makes any moment today compare as not before today.
            today[Calendar.HOUR_OF_DAY] = 0
            today[Calendar.MINUTE] = 0
            today[Calendar.SECOND] = 0
            today[Calendar.MILLISECOND] = 0

            val yesterday: Calendar = Calendar.getInstance()
            yesterday.timeInMillis = today.timeInMillis
            yesterday.add(Calendar.DATE,  -1)

            // Example: two days ago at 23:00 is before yesterday's midnight and is formatted as a
            // date. Yesterday at 08:00 gets the yesterday string, and future dates get the today
            // string.
            return when {
                calendar.before(yesterday) -> DateFormat.getDateFormat(context).format(calendar.time)
                calendar.before(today) -> context.getResources().getText(R.string.message_date_yesterday)
                else -> context.getResources().getText(R.string.message_date_today)
            }
        }
    }
}
