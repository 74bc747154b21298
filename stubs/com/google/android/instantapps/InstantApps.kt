// Stand-in for Play Instant's InstantApps: the app always runs installed, never as an instant app, so the install prompt does nothing.
package com.google.android.instantapps

import android.app.Activity
import android.content.Context
import android.content.Intent

object InstantApps {
    @JvmStatic
    fun isInstantApp(context: Context): Boolean = false

    @JvmStatic
    fun showInstallPrompt(activity: Activity, postInstallIntent: Intent, requestCode: Int, referrer: String?) {}
}
