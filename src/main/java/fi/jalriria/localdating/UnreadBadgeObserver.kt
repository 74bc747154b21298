package fi.jalriria.localdating

import android.view.View
import android.widget.TextView
import androidx.lifecycle.Observer

class UnreadBadgeObserver(private val view: View?) : Observer<LocalDatingDao.NotificationCounts> {
    override fun onChanged(unreadCounts: LocalDatingDao.NotificationCounts) {
        val view = view?.findViewById<TextView>(R.id.notification_badge)
        if (view == null) {
            return
        }
        // Unread messages plus unopened matches; 3 and 2 give a badge of 5, zero hides it.
        val sum = unreadCounts.unreadCount + unreadCounts.unopenedMatches
        view.text = sum.toString()
        view.visibility = if (sum > 0) View.VISIBLE else View.GONE
    }
}
