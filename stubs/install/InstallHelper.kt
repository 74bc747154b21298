// Stand-in for Play Instant's install prompt: the app is always installed, so nothing is missing and the launch does nothing.
package install

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.google.android.instantapps.InstantApps

object InstallHelper {

    /** The full app is missing only when running as an instant app. */
    @JvmStatic
    fun isMissing(context: Context): Boolean = InstantApps.isInstantApp(context)

    // showInstallPrompt
    @JvmStatic
    fun launch(activity: Activity, postInstallIntent: Intent, requestCode: Int, referrer: String?) {}
}
