/*
 * Gives an activity an install prompt and reports its outcome to the application's
 * settingsListeners. promptInstall shows the Instant Apps install prompt aimed at MainActivity;
 * when no activity can handle it, it opens a store URL built from the playDownload string and the
 * package name, which returns no result. The prompt's result arrives under INSTALL_MODULE_REQUEST
 * and is published as true only for RESULT_OK; every other request code passes to the parent
 * class.
 */
package fi.jalriria.localdating

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import com.google.android.instantapps.InstantApps
import resources.R

abstract class InstallAwareActivity : PermissionActivity() {
    companion object {
        const val INSTALL_MODULE_REQUEST = 2390
    }

    fun promptInstall() {
        try {
            InstantApps.showInstallPrompt(this, Intent(this, MainActivity::class.java), INSTALL_MODULE_REQUEST, null)
        } catch (exp: ActivityNotFoundException) {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(
                        getString(R.string.playDownload, applicationContext.packageName)
                    )
                )
            )
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when(requestCode) {
            INSTALL_MODULE_REQUEST -> {
                AppLog.logDebug("LocalDating", "Install Activity handled result")
                (application as BaseDatingApplication).settingsListeners.publish(
                    resultCode == Activity.RESULT_OK
                )
            }
            else -> {
                AppLog.logDebug("LocalDating", "not handled by install activity, passign it on")
                super.onActivityResult(requestCode, resultCode, data)
            }
        }
    }

}
