// Stand-in for Firebase Crashlytics: logs a line, records and sends nothing.
package com.google.firebase.crashlytics

import android.util.Log

class FirebaseCrashlytics private constructor() {

    /** Nothing is recorded, so no earlier run is known to have crashed. */
    fun didCrashOnPreviousExecution(): Boolean = false

    fun setCrashlyticsCollectionEnabled(enabled: Boolean) {
        Log.d(TAG, "collection enabled: $enabled (nothing is collected)")
    }

    fun recordException(throwable: Throwable) {
        Log.w(TAG, "exception (not recorded)", throwable)
    }

    companion object {
        private const val TAG = "FirebaseCrashlytics"
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance(): FirebaseCrashlytics = instance
    }
}
