// Stand-in for Play Instant's instant-app check: never an instant app.
package instant

import android.content.Context
import com.google.android.instantapps.InstantApps

object InstantApp {
    @JvmStatic
    fun isInstantApp(context: Context): Boolean = InstantApps.isInstantApp(context)
}
