// Stand-in for Play Instant's launcher check: never an instant app.
package instant

import android.content.Context
import com.google.android.instantapps.InstantApps

object LauncherUtil {
    @JvmStatic
    fun isInstantApp(context: Context): Boolean = InstantApps.isInstantApp(context)
}
