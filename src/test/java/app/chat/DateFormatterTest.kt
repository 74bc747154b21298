/*
 * Checks the relative-day labels of DateFormatter.formatRelative under Robolectric. Dates today
 * and yesterday get words, and older dates get the device's short date format.
 */
package app.chat

import org.robolectric.RuntimeEnvironment
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class DateFormatterTest {

    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * Only the hour is set; minutes and seconds keep the current time, so an hour of 0 or 23 tests
     * near both ends of a day.
     */
    private fun daysAgo(days: Int, hour: Int) = Calendar.getInstance().apply {
        add(Calendar.DATE, -days)
        set(Calendar.HOUR_OF_DAY, hour)
    }.time

    @Test
    fun todayYesterdayAndOlderDates() {
        // Just after midnight today must still read Today.
        assertEquals("Today", DateFormatter.formatRelative(context, daysAgo(0, 0)).toString())
        assertEquals("Yesterday", DateFormatter.formatRelative(context, daysAgo(1, 23)).toString())
        // Both the last and the first hour of the previous day must read Yesterday.
        assertEquals("Yesterday", DateFormatter.formatRelative(context, daysAgo(1, 0)).toString())
        val older = DateFormatter.formatRelative(context, daysAgo(2, 12)).toString()
        // From two days back, the expected text comes from the platform date format for this
        // context, so the test does not depend on locale.
        assertEquals(android.text.format.DateFormat.getDateFormat(context).format(daysAgo(2, 12)), older)
    }
}
