// Stand-in for Firebase Authentication: a local sign-in kept in the app's SharedPreferences.
package com.google.firebase.auth

import android.app.ActivityThread
import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.concurrent.CopyOnWriteArrayList

class FirebaseAuth private constructor(private val app: Application?) {

    fun interface AuthStateListener {
        fun onAuthStateChanged(firebaseAuth: FirebaseAuth)
    }

    // Without an application (plain JVM) the user is kept in memory only.
    private val preferences = app?.getSharedPreferences("stand_in_firebase_auth", Context.MODE_PRIVATE)
    private val listeners = CopyOnWriteArrayList<AuthStateListener>()

    var currentUser: FirebaseUser? = preferences?.getString(KEY_UID, null)?.let {
        FirebaseUser(it, preferences.getString(KEY_EMAIL, null), preferences.getString(KEY_DISPLAY_NAME, null))
    }
        private set

    /** Signs [uid] in, as a finished sign-in flow does; the stand-in sign-in activity calls this. */
    fun signInLocally(uid: String, email: String? = null, displayName: String? = null) {
        currentUser = FirebaseUser(uid, email, displayName)
        preferences?.edit()
            ?.putString(KEY_UID, uid)
            ?.putString(KEY_EMAIL, email)
            ?.putString(KEY_DISPLAY_NAME, displayName)
            ?.apply()
        notifyListeners()
    }

    fun signOut() {
        currentUser = null
        preferences?.edit()?.clear()?.apply()
        notifyListeners()
    }

    /** As in Firebase, a new listener also hears the current state, on the main thread. */
    fun addAuthStateListener(listener: AuthStateListener) {
        listeners.add(listener)
        post(listener)
    }

    fun removeAuthStateListener(listener: AuthStateListener) {
        listeners.remove(listener)
    }

    private fun notifyListeners() {
        for (listener in listeners) {
            post(listener)
        }
    }

    private fun post(listener: AuthStateListener) {
        Handler(Looper.getMainLooper()).post {
            if (listeners.contains(listener)) {
                listener.onAuthStateChanged(this)
            }
        }
    }

    companion object {
        private const val KEY_UID = "uid"
        private const val KEY_EMAIL = "email"
        private const val KEY_DISPLAY_NAME = "display_name"

        private var instance: FirebaseAuth? = null

        /** One instance per running application, so each app (and each test) has its own state. */
        @JvmStatic
        @Synchronized
        fun getInstance(): FirebaseAuth {
            val app: Application? = ActivityThread.currentApplication()
            instance?.takeIf { it.app === app }?.let { return it }
            return FirebaseAuth(app).also { instance = it }
        }
    }
}
