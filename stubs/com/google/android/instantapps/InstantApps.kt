// Stand-in for Play Instant's InstantApps check: the app always runs installed, never as an instant app.
package com.google.android.instantapps

import android.content.Context

object InstantApps {
    @JvmStatic
    fun isInstantApp(context: Context): Boolean = false
}
