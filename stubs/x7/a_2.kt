// Stand-in for Play Instant's InstantApps check: the app always runs installed, never as an instant app.
package x7

import android.content.Context

object a_2 {
    // isInstantApp
    @JvmStatic
    fun c(context: Context): Boolean = false
}
