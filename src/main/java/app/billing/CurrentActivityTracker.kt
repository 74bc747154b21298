/*
 * Keeps the most recently resumed Activity in a weak reference so callers can look it up later;
 * every other lifecycle hook does nothing.
 */
package app.billing

import android.app.Activity
import android.app.Application
import android.os.Bundle

import java.lang.ref.WeakReference

class CurrentActivityTracker : Application.ActivityLifecycleCallbacks {

    /**
     * A weak reference lets a finished activity be garbage collected.
     */
    private var activity: WeakReference<Activity>? = null

    /**
     * Returns null before the first resume or after the activity has been collected.
     */
    fun getCurrentActivity() = activity?.get()

    override fun onActivityResumed(activity: Activity) {
        this.activity = WeakReference(activity)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
    }

    override fun onActivityDestroyed(activity: Activity) {
    }

    override fun onActivityPaused(activity: Activity) {
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityStarted(activity: Activity) {
    }

    override fun onActivityStopped(activity: Activity) {
    }
}
