// Stand-in for Firebase Remote Config: answers from the defaults the app sets; a fetch brings nothing new.
package com.google.firebase.remoteconfig

import android.app.ActivityThread
import android.app.Application
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseRemoteConfig private constructor(private val app: Application?) {

    // Values are kept as strings, as Remote Config keeps them, and read back in the type asked for.
    private val defaults = HashMap<String, String>()
    private val overrides = HashMap<String, String>()

    /** Every known key with its value; a test's override wins over a default. */
    val all: Map<String, String>
        @Synchronized get() = defaults + overrides

    @Synchronized
    fun setDefaultsAsync(defaults: Map<String, Any>): Task<Void> {
        this.defaults.clear()
        for ((key, value) in defaults) {
            this.defaults[key] = value.toString()
        }
        return Tasks.forResult(null)
    }

    fun fetch(minimumFetchIntervalInSeconds: Long): Task<Void> = Tasks.forResult(null)

    /** Nothing was fetched, so nothing new is activated. */
    fun activate(): Task<Boolean> = Tasks.forResult(false)

    /** Lets a test give a key another value, as a fetched and activated config would. */
    @Synchronized
    fun overrideValue(key: String, value: Any) {
        overrides[key] = value.toString()
    }

    fun getString(key: String): String = all[key] ?: ""

    fun getLong(key: String): Long = getString(key).toLongOrNull() ?: 0L

    /**
     * Only "true", in any case, reads as true here; Remote Config also takes 1, t, yes, y and on.
     */
    fun getBoolean(key: String): Boolean = getString(key).toBoolean()

    companion object {
        private var instance: FirebaseRemoteConfig? = null

        /** One instance per running application, so each app (and each test) has its own values. */
        @JvmStatic
        @Synchronized
        fun getInstance(): FirebaseRemoteConfig {
            val app: Application? = ActivityThread.currentApplication()
            instance?.takeIf { it.app === app }?.let { return it }
            return FirebaseRemoteConfig(app).also { instance = it }
        }
    }
}
