/*
 * Runs runtime permission requests for activities that extend it. requestPermissions stores the
 * asked permissions with their explanation texts and asks the system only for those not yet
 * granted. onRequestPermissionsResult then sorts the answer into success, a retry dialog or a
 * go-to-settings dialog. Answers to those dialogs arrive through the application's dialog
 * listeners subscribed in onCreate, which re-ask, open app settings or give up. The requesting
 * flag blocks overlapping requests until an outcome is reached, and the two parallel arrays, kept
 * across recreation, let the dialogs map each permission back to its explanation by index.
 */
package fi.jalriria.localdating

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import resources.R
import app.dating.ui.BaseDialogFragment
import app.dating.ui.ConfirmDialogFragment
import app.dating.ui.StateHolder
import app.dating.ui.show

abstract class PermissionActivity : AppCompatActivity(), StateHolder {

    /**
     * Parallel to explanations: the explanation for requestedPermissions[i] is explanations[i].
     * Both arrays are replaced together whenever a request starts, so the indexOf lookups in the
     * dialogs stay aligned.
     */
    private var requestedPermissions: Array<String>? = null
    private var explanations: Array<String>? = null
    /**
     * True while a system request or a dialog is pending, until an outcome calls isSelected() or
     * isEnabled() or the result is cancelled; while it is true, requestPermissions ignores new
     * calls.
     */
    var requesting = false

    /**
     * Re-checks the stored request against the current grants, so permissions granted in the
     * meantime, for example in settings, drop out.
     */
    private fun missingPermissionsFromRequest(): List<String> {
        return findMissingPermissions(requestedPermissions)
    }

    /**
     * Returns the permissions not currently granted, in input order, and an empty list for null
     * input. For example, [CAMERA, RECORD_AUDIO] with only CAMERA granted returns [RECORD_AUDIO].
     */
    fun findMissingPermissions(permissions: Array<String>?): List<String> {
        AppLog.logDebug("LocalDating", "getting missing permissions for $permissions")

        return permissions?.let {
            it.filterNot { p -> ContextCompat.checkSelfPermission(this, p) == PackageManager.PERMISSION_GRANTED }
        } ?: listOf()
    }


    fun requestPermissions(explanationByPermission: Map<String, String>) {

        //avoid multiple requests at the same time
        if (requesting) {
            return
        }

        AppLog.logDebug("LocalDating", "requesting permissions " + explanationByPermission)

        // The keys and values of one map iterate in matching order, so the two arrays line up by
        // index.
        this.requestedPermissions = explanationByPermission.keys.toTypedArray()
        this.explanations = explanationByPermission.values.toTypedArray()
        val missing = findMissingPermissions(this.requestedPermissions)

        if (!missing.isEmpty()) {
            AppLog.logDebug("LocalDating", "missing " + missing + " - requesting them")
            requesting = true

            // Passes on only the missing subset. Each p comes from the map's own keys, so the
            // lookup is never null.
            requestPermissionsDirectly(missing.map { p -> p to explanationByPermission[p]!! }.toMap())
        } else {
            AppLog.logDebug("LocalDating", "none missing, calling granted instantly")
            // With nothing to ask, the success outcome runs at once and requesting stays false.
            isSelected()
        }
    }

    /**
     * Replaces both arrays with just the permissions actually asked, so later index lookups in
     * onRequestPermissionsResult resolve against this subset. An empty map asks the system nothing
     * but still replaces the stored request with an empty one.
     */
    fun requestPermissionsDirectly(explanationByPermission: Map<String, String>) {
        AppLog.logDebug("LocalDating", "requesting directly " + explanationByPermission)

        this.explanations = explanationByPermission.values.toTypedArray()
        val permissions = explanationByPermission.keys.toTypedArray()
        if (permissions.any()) {
            ActivityCompat.requestPermissions(this, permissions, PERMISSION_REQUEST)
        }
        this.requestedPermissions = permissions
    }


    override fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<String>,
            grantResults: IntArray) {

        AppLog.logDebug("LocalDating", "onRequestPermissionsResult permissions: " + permissions.joinToString(",") + " - " + grantResults.joinToString(","))


        if (requestCode == PERMISSION_REQUEST || requestCode == PERMISSION_REQUEST_ALL) {

            // grantResults is parallel to permissions, so index i pairs each permission with its
            // result.
            val missingPermissions = permissions.filterIndexed { i, _ -> grantResults[i] != PackageManager.PERMISSION_GRANTED }.toTypedArray()

            // For a denied permission with no rationale to show, the system will not prompt again,
            // so it can only be granted in settings.
            val neverAskPermissions = missingPermissions.filterNot { ActivityCompat.shouldShowRequestPermissionRationale(this, it) }

            AppLog.logDebug("LocalDating", "missingPermissions " + missingPermissions + ", neverAskPermissions " + neverAskPermissions)

            //special case for missing fine.

            if (missingPermissions.contentToString().contains(Manifest.permission.ACCESS_FINE_LOCATION) && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    && missingPermissions.size === 1 // just one permission missing
            ) {
                //just fine location missing, coarse location is granted
                AppLog.logDebug("LocalDating", "requested coarse and fine, user granted coarse")
                // Example: asking for fine and coarse location and getting only coarse leaves
                // missing = [fine] with coarse granted, so the request counts as successful with
                // approximate location.
                requesting = false

                isSelected()
                return;
            }

            // Permanently denied permissions take priority: the dialog lists their explanations,
            // and its positive button opens settings through PERMISSION_GO_SETTINGS.
            if (neverAskPermissions.any()) {
                requesting = true
                AppLog.logDebug("LocalDating", "has permissions which should never be asked, " + neverAskPermissions)

                ConfirmDialogFragment.create(BaseDialogFragment.ArgumentBuilder(
                        getString(R.string.permissions_required),
                        getString(R.string.enable_permissions_in_settings, neverAskPermissions.map { p -> explanations?.get(requestedPermissions!!.indexOf(p)) }.joinToString("\n")),
                        getString(R.string.open_settings),
                        getString(R.string.dismiss),
                        null,
                        PERMISSION_GO_SETTINGS)).show(this)

            } else if (missingPermissions.any()) {
                // Retryable denial: the dialog carries request code PERMISSION_REQUEST, so its
                // positive answer re-asks in the listener set up in onCreate.
                requesting = true
                AppLog.logDebug("LocalDating", "misses permissions  " + missingPermissions)

                ConfirmDialogFragment.create(BaseDialogFragment.ArgumentBuilder(
                        getString(R.string.permissions_required),
                        missingPermissions.map { p -> explanations?.get(requestedPermissions!!.indexOf(p)) }.joinToString(", "),
                        getString(R.string.grant_permissions),
                        getString(R.string.cancel),
                        null,
                        PERMISSION_REQUEST
                )).show(this)
            } else if (permissions.any()) {
                //there was a request
                if (missingPermissions.isEmpty()) {
                    AppLog.logDebug("LocalDating", "no missing permissions, calling grant callback")
                    requesting = false

                    isSelected()
                } else {
                    AppLog.logDebug("LocalDating", "still missing permissions, calling missing callback")
                    requesting = false

                    isEnabled()
                }
            } else {
                //the result was canceled
                requesting = false
            }
        } else {

            // Other request codes belong to other requests and go to the base class.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }

    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Restores only on recreation. On first creation both arrays stay null, which
        // findMissingPermissions treats as nothing to ask.
        if (savedInstanceState != null) {

            requestedPermissions = savedInstanceState.getStringArray("permissons")
            explanations = savedInstanceState.getStringArray("permissions_explanations")
        }

        (application as MainApplication?)?.dialogListeners?.subscribe(this) { it ->
            when (it.type) {
                // Dialog answers are matched by request code, so only this class's dialogs act
                // here; any other code falls through the inner when.
                BaseDatingApplication.DialogButton.POSITIVE -> {
                    when (it.requestCode) {
                        PERMISSION_REQUEST -> {
                            requesting = true
                            AppLog.logDebug("LocalDating", "willing to grant permissions after all?")

                            val missing = missingPermissionsFromRequest()
                            if (missing.isNotEmpty()) {
                                // Re-asks with PERMISSION_REQUEST_ALL. onRequestPermissionsResult
                                // handles it like PERMISSION_REQUEST, so the same dialog cycle can
                                // repeat.
                                ActivityCompat.requestPermissions(this, missing.toTypedArray(), PERMISSION_REQUEST_ALL)
                            } else {
                                requesting = false
                                isSelected()
                            }
                        }

                        PERMISSION_GO_SETTINGS -> {

                            try {

                                requesting = false
                                AppLog.logDebug("LocalDating", "showing permissions settings")

                                // Opens this app's details page in system settings. The result is
                                // not observed here, so the request ends here and the next one
                                // checks again what is granted.
                                val intent = Intent()
                                intent.action = "android.settings.APPLICATION_DETAILS_SETTINGS"
                                intent.addCategory(Intent.CATEGORY_DEFAULT)
                                intent.data = Uri.parse(String.format("package:%s", applicationContext.packageName))
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                                startActivity(intent)

                            } catch (e: ActivityNotFoundException) {
                                // Shown when no activity can handle the settings intent;
                                // requesting has already been cleared.
                                Toast.makeText(this, "Please open application settings manually..", Toast.LENGTH_LONG).show()
                            }

                        }
                    }
                }
                BaseDatingApplication.DialogButton.NEGATIVE -> {
                    when (it.requestCode) {
                        PERMISSION_REQUEST -> {
                            requesting = false

                            AppLog.logDebug("LocalDating", "unwilling user - permission missing!")

                            isEnabled()
                        }

                        PERMISSION_GO_SETTINGS -> {
                            requesting = false

                            AppLog.logDebug("LocalDating", "unwilling user - permission missing!")
                            // Records what is still missing at the moment of refusal; nothing in
                            // this class removes entries.
                            deniedPermissions.addAll(missingPermissionsFromRequest())
                            isEnabled()
                        }
                    }
                }
                else -> {}
            }
        }

    }

    /**
     * Saves the arrays on every recreation, so a dialog answered afterwards still knows what was
     * asked.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        // These key strings must match the ones read back in onCreate.
        outState.putStringArray("permissons", requestedPermissions)
        outState.putStringArray("permissions_explanations", explanations)

        super.onSaveInstanceState(outState)

    }


    /**
     * Filled only when the user dismisses the go-to-settings dialog, and readable by subclasses.
     */
    val deniedPermissions: MutableSet<String> = mutableSetOf()

    companion object {
        // request codes for permission requests and the permission dialogs
        private const val PERMISSION_REQUEST = 9190
        // Used for the re-ask after the retry dialog's positive button.
        private const val PERMISSION_REQUEST_ALL = 9191
        // Used only as the settings dialog's code, never for a system permission request.
        private const val PERMISSION_GO_SETTINGS = 9192
    }
}
