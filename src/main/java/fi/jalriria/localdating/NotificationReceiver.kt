/*
 * Handles a broadcast by posting a reminder notification asking the user to swipe more, but only
 * while the app's swipe count is below 30.
 */
package fi.jalriria.localdating

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationManagerCompat
import app.dating.ui.notifyNonInstant

class NotificationReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        Log.d("LocalDating", "onReceive notification")
        // A null context gives null here, and the broadcast is then ignored.
        val app = context?.applicationContext as MainApplication?
        if (app != null) {
            // At 30 or more swipes nothing is shown; at 29, for example, the reminder is posted.
            if (app.swipeCount < 30) {
                val notificationManager = NotificationManagerCompat.from(app)
                val notification = app.buildNotification(
                    "Increase your visibility",
                    "Swipe at least 30 offers to right",
                    app.createDefaultPendingIntent()
                )
                    .build()
                notificationManager.notifyNonInstant(app, -370043039, notification)
            }
        }
    }
}
