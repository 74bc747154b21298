package util

import android.app.ActivityManager
import android.content.Context

object ForegroundChecks {
    /**
     * True when this app's process is the foreground one, for example while one of its
     * activities is shown.
     */
    fun isInForeground(context: Context): Boolean {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // A null list counts as background.
        val processes = activityManager.runningAppProcesses ?: return false
        return processes.any {
            // Only the process named after the package matches; other processes of the app are
            // ignored.
            it.processName == context.packageName &&
                it.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
        }
    }
}
