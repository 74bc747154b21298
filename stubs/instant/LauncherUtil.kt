// Stand-in for Play Instant's launcher check: never an instant app.
package instant

import android.content.Context

object LauncherUtil {
    @JvmStatic
    fun isInstantApp(context: Context): Boolean = x7.a_2.c(context)
}
