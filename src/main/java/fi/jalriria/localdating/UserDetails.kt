/*
 * Wraps SharedPreferences as the store for profile, location, boost, viewer and subscription
 * values, using Gson for photo candidate lists. Readers return fixed defaults for absent keys
 * (false, 0f, -1 or a given default, 0L, null). getDate builds on getLong, so a missing date reads
 * as the epoch. Every writer opens its own editor and calls apply, so later reads see the change
 * at once while the disk write happens asynchronously. getBoostPercent, hasBoost and
 * isSubscriptionActive are recomputed from the stored dates on each call.
 */
package fi.jalriria.localdating

import android.content.SharedPreferences
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.OnLifecycleEvent
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import fi.jalriria.localdating.pages.PhotoPage
import java.util.Date

class UserDetails(private val gson: Gson, private val preferences: SharedPreferences) {
    companion object
    /**
     * A TypeToken subclass keeps the generic element type at runtime, so Gson builds
     * PhotoCandidate objects rather than raw maps.
     */
    class PhotoCandidateListType: TypeToken<List<PhotoPage.PhotoCandidate?>>()

    fun hasKey(key: String): Boolean {
        return preferences.contains(key)
    }

    fun getBoolean(key: String): Boolean {
        return preferences.getBoolean(key, false)
    }

    fun getPreferences(): SharedPreferences {
        return preferences
    }

    fun getDate(dateKey: String): Date {
        return Date(getLong(dateKey))
    }

    fun getFloat(key: String): Float {
        return preferences.getFloat(key, 0f)
    }

    fun getInt(key: String, default: Int = -1): Int {
        return preferences.getInt(key, default)
    }

    /**
     * Returns null when the key was never written; otherwise it returns the list Gson parses from
     * the JSON stored by putCandidates.
     */
    fun getCandidates(key: String): List<PhotoPage.PhotoCandidate>? {
        val json = preferences.getString(key, null)
        return if (json != null) {
            AppLog.logDebug("LocalDating", "$key json $json")
            val list = gson.fromJson(json, PhotoCandidateListType().type) as List<PhotoPage.PhotoCandidate>?
            AppLog.logDebug("LocalDating", "getList $key $list")
            list
        } else {
            null
        }
    }

    fun getLong(key: String): Long {
        return preferences.getLong(key, 0)
    }

    fun getString(key: String): String? {
        return preferences.getString(key, null)
    }

    /**
     * The listener is called on every resume and on each preference change while the owner is
     * resumed. The change listener is unregistered on pause.
     */
    fun listen(lifecycleOwner: LifecycleOwner, listener: (UserDetails) -> Unit) {
        lifecycleOwner.lifecycle.addObserver(object : LifecycleObserver {
            // The listener is kept in a field so that pause unregisters the same instance that
            // resume registered, and because SharedPreferences holds its listeners only weakly.
            private val preferenceListener: SharedPreferences.OnSharedPreferenceChangeListener =
                object : SharedPreferences.OnSharedPreferenceChangeListener {
                    override fun onSharedPreferenceChanged(
                        sharedPreferences: SharedPreferences?,
                        key: String?
                    ) {
                        listener(this@UserDetails)
                    }
                }

            @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
            fun pause() {
                preferences.unregisterOnSharedPreferenceChangeListener(preferenceListener)
            }

            @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
            fun resume() {
                // Calling the listener before registering delivers the current values at once,
                // which covers changes made while the owner was paused.
                listener(this@UserDetails)
                preferences.registerOnSharedPreferenceChangeListener(preferenceListener)
            }
        })
    }


    fun remove(key: String) {
        preferences.edit()
            .remove(key)
            .apply()
    }

    fun putFloat(key: String, value: Float) {
        preferences.edit()
            .putFloat(key, value)
            .apply()
    }

    fun putInt(key: String, value: Int) {
        preferences.edit()
            .putInt(key, value)
            .apply()
    }

    fun putLong(key: String, value: Long) {
        preferences.edit()
            .putLong(key, value)
            .apply()
    }

    fun putString(key: String, value: String) {
        preferences.edit()
            .putString(key, value)
            .apply()
    }

    fun putDate(key: String, value: Date) {
        putLong(key, value.time)
    }

    fun putCandidates(key: String, candidates: List<PhotoPage.PhotoCandidate>) {
        preferences.edit()
            .putString(key, gson.toJson(candidates))
            .apply()
    }

    fun putBoolean(key: String, value: Boolean) {
        preferences.edit()
            .putBoolean(key, value)
            .apply()
    }

    fun resetBoost() {
        AppLog.logDebug("LocalDating", "boost reset")
        remove("boost_start_date")
        remove("boost_end_date")
        remove("boost_multiplier")
    }

    /**
     * Three separate apply calls write the keys, so a change listener can fire between them and
     * see a boost that is only partly updated.
     */
    fun saveBoost(boostDetails: BoostDetails) {
        AppLog.logDebug("LocalDating", "updating boost $boostDetails")
        putDate("boost_start_date", boostDetails.start)
        putDate("boost_end_date", boostDetails.end)
        putFloat("boost_multiplier", boostDetails.multiplier.toFloat())
    }

    fun getViewers(): Int {
        return getInt("viewers", 0)
    }

    fun setViewers(viewers: Int) {
        putInt("viewers", viewers)
    }

    /**
     * Returns how far through the boost window the current time is, as a whole percent. It returns
     * -1 when either date is missing or the current time is outside the window. For example, with
     * start 1000, end 11000 and now 3500, the duration is 10000 and the elapsed time is 2500,
     * giving 25.
     */
    fun getBoostPercent(): Int {
        return if (hasKey("boost_start_date") && hasKey("boost_end_date")) {
            val start = getDate("boost_start_date")
            val end = getDate("boost_end_date")
            val boostDuration = end.time - start.time
            val now = System.currentTimeMillis()
            if (now < start.time || now > end.time) {
                AppLog.logDebug("LocalDating", "boost not active anymore.. now is $now boost started ${start.time} and ended ${end.time}")
                -1
            } else {
                val current = now - start.time
                ((current.toDouble() / boostDuration.toDouble() * 100.0).toInt())
            }
        } else {
            AppLog.logDebug("LocalDating", "boost start or end date not present")
            -1
        }
    }

    fun hasBoost(): Boolean {
        return getBoostPercent() != -1
    }

    fun isSubscriptionActive(): Boolean {
        // An absent expiry reads as the epoch, so the subscription counts as inactive.
        return getDate("subscription_expires_at").after(Date())
    }

    fun dumpPreferences() {
        AppLog.logDebug("LocalDating", "dumping userDetails")
        for (i in preferences.all) {
            AppLog.logDebug("LocalDating", "${i.key}: ${i.value}")
        }
    }

    fun setSubscriptionExpiry(expiresAt: Date?) {
        if (expiresAt != null) {
            putDate("subscription_expires_at", expiresAt)
        } else {
            remove("subscription_expires_at")
        }
    }
}
