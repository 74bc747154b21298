// Stand-in for Firebase Performance Monitoring: logs a line, measures nothing.
package com.google.firebase.perf

import android.util.Log

class FirebasePerformance private constructor() {

    /**
     * Starts false here, while Firebase's default, without manifest settings, is enabled.
     */
    var isPerformanceCollectionEnabled: Boolean = false
        set(value) {
            field = value
            Log.d("FirebasePerformance", "collection enabled: $value (nothing is collected)")
        }

    companion object {
        private val instance = FirebasePerformance()

        @JvmStatic
        fun getInstance(): FirebasePerformance = instance
    }
}
