// Stand-in for Play Instant's instant-app check: never an instant app.
package instant

import android.content.Context

object InstantApp {
    @JvmStatic
    fun isInstantApp(context: Context): Boolean = x7.a_2.c(context)
}
