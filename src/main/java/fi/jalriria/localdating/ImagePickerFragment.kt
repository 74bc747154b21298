/*
 * Lets a subclass get an image from the camera, a gallery pick or a document picker, delivered as
 * a Uri to onImageReady together with the request code given to pickImage. pickImage opens one
 * chooser for all three sources under REQUEST_CODE; onActivityResult then hands on a picked Uri,
 * passing it through decodeScaledImage when EXIF reports a rotation, or for a camera capture
 * copies cameraOutputFile into external DCIM storage and rotates it via rotateAndSave.
 * pickingImage, pendingRequestCode and cameraOutputFile carry state from launch to result and are
 * saved in the instance state. Dialog answers arrive through the application's dialogListeners and
 * route to camera, picker or install flows.
 */
package fi.jalriria.localdating

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface
import androidx.fragment.app.Fragment
import fi.jalriria.localdating.BaseDatingApplication.DialogButton
import com.google.android.instantapps.InstantApps
import resources.R
import app.dating.ui.BaseDialogFragment
import app.dating.ui.ConfirmDialogFragment
import app.dating.ui.decodeScaledImage
import app.dating.ui.rotateAndSave
import app.dating.ui.StateHolder
import app.dating.ui.showWithTarget
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream

/**
 * Subclasses implement onImageReady; it gets null only from saveBitmapIfRequired(false) when
 * storage permission is missing, and a non-null Uri otherwise.
 */
abstract class ImagePickerFragment : Fragment(), StateHolder {
    abstract fun onImageReady(uri: Uri?, requestCode: Int)

    /**
     * Cache file the camera is told to write to via EXTRA_OUTPUT; it is set whenever a camera
     * intent is built outside an instant app, even if the user then picks from the gallery, and
     * cleared after a gallery result, a cancel or a completed save.
     */
    private var cameraOutputFile: File? = null
    /**
     * Guards pickImage against a second chooser while one is open; it is reset when a
     * REQUEST_CODE result arrives or when the chooser cannot be started.
     */
    private var pickingImage: Boolean = false
    /**
     * Caller's code from pickImage, handed back to onImageReady so the subclass can tell which
     * pick an image answers; 0 until the first pick.
     */
    private var pendingRequestCode: Int = 0

    override fun onAttach(context: Context) {
        super.onAttach(context)
        (context.applicationContext as BaseDatingApplication).let {
            // A false settings event, which InstallAwareActivity publishes when the install prompt
            // does not return RESULT_OK, shows a dialog whose answer returns under
            // REQUEST_CODE_SETTINGS.
            it.settingsListeners.subscribe(this) { isEnabled: Boolean ->
                if (!isEnabled) {
                    ConfirmDialogFragment.create(
                        BaseDialogFragment.ArgumentBuilder(
                            getString(R.string.installation_required),
                            getString(R.string.install_or_take_photo),
                            getString(R.string.settings),
                            getString(R.string.yes),
                            null,
                            REQUEST_CODE_SETTINGS
                        )
                    ).showWithTarget(this, REQUEST_CODE_SETTINGS)
                }
            }
            // Events are matched by request code; buttons other than positive and negative, and
            // unknown codes, are ignored.
            it.dialogListeners.subscribe(this) { event ->
                when (event.requestCode) {
                    // Settings dialog: positive reopens the install prompt, negative opens the
                    // camera directly.
                    REQUEST_CODE_SETTINGS -> {
                        when (event.type) {
                            DialogButton.POSITIVE -> {
                                (activity as MainActivity?)?.promptInstall()
                            }
                            DialogButton.NEGATIVE -> {
                                launchCamera()
                            }
                            else -> {
                            }
                        }
                    }
                    // Permissions dialog, shown by isEnabled: positive opens the gallery picker,
                    // negative the document picker.
                    REQUEST_CODE_PERMISSIONS -> {
                        when (event.type) {
                            DialogButton.POSITIVE -> {
                                launchPicker()
                            }
                            DialogButton.NEGATIVE -> {
                                launchFallbackPicker()
                            }
                            else -> {
                            }
                        }
                    }
                    // Failsafe dialog, shown when the chooser could not start: positive opens the
                    // camera, negative the gallery picker.
                    REQUEST_CODE_FAILSAFE -> {
                        when (event.type) {
                            DialogButton.POSITIVE -> {
                                launchCamera()
                            }
                            DialogButton.NEGATIVE -> {
                                launchPicker()
                            }
                            else -> {
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Saves the pick state so a result arriving after the fragment is recreated still finds the
     * camera file, the request code and the throttle flag; only the file's path is stored.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        cameraOutputFile?.let {
            outState.putString(FILE_KEY, it.absolutePath)
        }
        AppLog.logDebug(TAG, "saving pickingImage: $pickingImage")
        outState.putBoolean(PICKING_IMAGE_KEY, pickingImage)
        outState.putInt(REQUEST_CODE_KEY, pendingRequestCode)
        super.onSaveInstanceState(outState)
    }

    /**
     * Restores the state saved above; an absent or empty path leaves cameraOutputFile null, and
     * missing keys default to false and 0.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        savedInstanceState?.let {
            val filePath = it.getString(FILE_KEY)
            cameraOutputFile = if (!filePath.isNullOrEmpty()) File(filePath) else null
            pickingImage = it.getBoolean(PICKING_IMAGE_KEY, false)
            pendingRequestCode = it.getInt(REQUEST_CODE_KEY, 0)
            AppLog.logDebug(TAG, "restoring pickingImage: $pickingImage")
        }
    }

    /**
     * Only REQUEST_CODE results are handled here; pickingImage is cleared for every result code so
     * that a new pick can start.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            REQUEST_CODE -> {
                if (resultCode == Activity.RESULT_OK) {
                    AppLog.logDebug(TAG, "its a image result")
                    val uri: Uri? = data?.data
                    // A result carrying a data Uri came from a gallery or document picker; one
                    // without is treated as a camera capture.
                    if (uri != null) {
                        // The camera file prepared by pickImage is not used on this path, so its
                        // reference is dropped.
                        cameraOutputFile = null
                        // Instant apps are sent to the install prompt and no image is delivered on
                        // this path.
                        if (InstantApps.isInstantApp(requireContext())) {
                            (activity as MainActivity).promptInstall()
                        } else {
                            // takePersistableUriPermission throws when the Uri came without a
                            // persistable grant; the failure is reported to Crashlytics and the
                            // image is still delivered.
                            try {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                    requireContext().contentResolver.takePersistableUriPermission(
                                        uri,
                                        Intent.FLAG_GRANT_READ_URI_PERMISSION
                                    )
                                }
                            } catch (exp: Throwable) {
                                AppLog.recordCrash(exp)
                            }
                            // ExifInterface.rotationDegrees yields 0, 90, 180 or 270; a missing
                            // stream or any read error counts as 0, meaning no correction.
                            val orientation = if (uri.path != null) {
                                try {
                                    requireContext().contentResolver.openInputStream(uri)?.run {
                                    readExifOrientation(this)
                                    } ?: 0
                                } catch (exp: Throwable){
                                    0
                                }
                            } else {
                                0
                            }
                            // Only rotated images go through decodeScaledImage; when it returns
                            // null the original Uri is delivered unchanged.
                            if (orientation != 0) {
                                deliverImageUri(
                                    decodeScaledImage(
                                        requireContext(),
                                        uri,
                                        orientation
                                    ) ?: uri
                                )
                            } else {
                                deliverImageUri(uri)
                            }
                        }
                    } else {
                        (data?.extras?.get("data") as Bitmap?).let { thumbnail: Bitmap? ->
                            AppLog.logDebug(TAG, "came from camera with thumbnail $thumbnail")
                            // Instant apps get no EXTRA_OUTPUT file, so the camera's small "data"
                            // thumbnail is written at JPEG quality 100 to a temp file in filesDir
                            // and delivered; a missing thumbnail shows a failure toast instead.
                            if (InstantApps.isInstantApp(requireContext())) {
                                if (thumbnail != null) {
                                    val file = File.createTempFile(
                                        "image",
                                        ".jpg",
                                        requireContext().filesDir
                                    )
                                    FileOutputStream(file).use {
                                        thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, it)
                                        deliverImageUri(Uri.fromFile(file))
                                    }
                                } else {
                                    Toast.makeText(
                                        requireContext(),
                                        requireContext().getString(R.string.failedToShareImage),
                                        Toast.LENGTH_LONG
                                    )
                                        .show()
                                }
                            } else {
                                // Installed apps read the full image the camera wrote to
                                // cameraOutputFile; the thumbnail is not used.
                                saveBitmapIfRequired()
                            }
                        }
                    }
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    // Result codes other than OK and CANCELED leave cameraOutputFile as it is.
                    cameraOutputFile = null
                }
                pickingImage = false
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Closes the stream it is given; returns the EXIF rotation in degrees, 0 when the orientation
     * tag is absent.
     */
    private fun readExifOrientation(file: InputStream): Int {
        return file.use {
            val exif = ExifInterface(it)
            exif.rotationDegrees
        }
    }

    /**
     * Grants this app's own package read access to the Uri, then calls onImageReady with the
     * pending request code; any exception, including one thrown inside onImageReady, becomes a
     * retry toast.
     */
    private fun deliverImageUri(uri: Uri) {
        try {
            requireContext().grantUriPermission(
                requireContext().applicationContext.packageName,
                uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION
            )
            onImageReady(uri, pendingRequestCode)
        } catch (exp: Throwable) {
            Toast.makeText(
                requireContext(),
                "Please try again..",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * Finishes a camera capture and does nothing when no camera file is pending. With storage
     * permission it copies the capture into the app's external DCIM folder, delivers the rotated
     * copy and clears the pending file. Without permission, mandatory = true leaves the file
     * pending for a later call such as isSelected, while mandatory = false shows a toast and
     * delivers null.
     */
    fun saveBitmapIfRequired(mandatory: Boolean = true) {
        val mainActivity = requireActivity() as MainActivity
        val file = cameraOutputFile
        if (file != null) {
            if (mainActivity.checkStoragePermission()) {
                val targetFolder =
                    requireContext().getExternalFilesDir(Environment.DIRECTORY_DCIM)!!
                val outputFile = copyPendingFileTo(targetFolder)
                // When decodeToUri fails at every size, the Uri of the cache file is delivered
                // rather than the copy.
                val imageUri = decodeToUri(outputFile)
                    ?: Uri.fromFile(file)
                AppLog.logDebug(
                    TAG,
                    "copied ${file.absolutePath} to ${outputFile.absolutePath} ${file.length()} ${outputFile.length()}"
                )
                deliverImageUri(imageUri)
                // Cleared only after delivery, so a later call finds no pending file and does not
                // deliver the same capture twice.
                cameraOutputFile = null
            } else {
                if (!mandatory) {
                    Toast.makeText(mainActivity, R.string.permissions_required, Toast.LENGTH_LONG)
                        .show()
                    onImageReady(null, pendingRequestCode)
                }
            }
        }
    }

    /**
     * Always creates a new temp JPEG in the given folder; the pending camera file's bytes are
     * copied into it only when one exists, otherwise the returned file is empty.
     */
    fun copyPendingFileTo(filesDir: File): File {
        val outputFile =
            File.createTempFile("image", ".jpg", filesDir)
        val file = cameraOutputFile
        if (file != null) {
            file.inputStream().use { input ->
                FileOutputStream(outputFile).use { output ->
                    input.copyTo(output)
                }
            }
        }
        return outputFile
    }

    /**
     * Tries sample sizes 1, 4, 8, 16, 32 and 64 in order; inSampleSize 4 decodes a 4000×3000 photo
     * as 1000×750. The first Uri rotateAndSave returns wins; a null bitmap, a null result,
     * OutOfMemoryError or IllegalArgumentException moves on to the next size, and null means all
     * six attempts failed.
     */
    private fun decodeToUri(file: File): Uri? {
        // retry with growing sample sizes until the bitmap fits into memory
        for (sampleSize in listOf(1, 4, 8, 16, 32, 64)) {
            AppLog.logDebug(TAG, "Decoding bitmap ${file.path}")
            try {
                val bitmap: Bitmap? = BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply {
                    inSampleSize = sampleSize
                })
                if (bitmap != null) {
                    // The EXIF rotation is read again from the file on each attempt and passed as
                    // the rotation angle.
                    rotateAndSave(requireContext(), bitmap, readExifOrientation(file.inputStream()).toFloat())?.let {
                        return it
                    }
                }
            } catch (excp: OutOfMemoryError) {
                AppLog.logError(
                    TAG,
                    "Failed to decodeBitmap " + file.path + " with sampleSize " + sampleSize,
                    excp
                )
            } catch (excp: IllegalArgumentException) {
                AppLog.logError(
                    TAG,
                    "Failed to decodeBitmap " + file.path + " with sampleSize " + sampleSize,
                    excp
                )
            }
        }
        return null
    }

    fun createPickIntent(): Intent {
        return Intent(Intent.ACTION_PICK).apply {
            setType("image/*")
        }
    }

    /**
     * ACTION_OPEN_DOCUMENT from KitKat on, which can carry the persistable grant taken in
     * onActivityResult; ACTION_GET_CONTENT before that.
     */
    fun createDocumentPickIntent(): Intent {
        return Intent(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Intent.ACTION_OPEN_DOCUMENT
        } else {
            Intent.ACTION_GET_CONTENT
        }).apply {
            setType("image/*")
        }
    }

    /**
     * Outside instant apps, each call replaces cameraOutputFile with a fresh cache file.
     */
    private fun createCameraIntent(): Intent {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        if (!InstantApps.isInstantApp(requireContext())) {
            cameraOutputFile = createOutputFile(intent)
        }
        return intent
    }

    /**
     * Creates an empty temp JPEG in cacheDir and points the camera at it through a FileProvider
     * Uri whose authority is the package name plus ".provider"; the write grant lets the camera
     * app fill it.
     */
    fun createOutputFile(intent: Intent): File {
        val tempFile = File.createTempFile("image", ".jpg", requireContext().cacheDir)
        intent.putExtra(
            MediaStore.EXTRA_OUTPUT,
            FileProvider.getUriForFile(
                requireContext(),
                "${requireActivity().applicationContext.packageName}.provider",
                tempFile
            )
        )
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)

        return tempFile
    }

    /**
     * These launchers set neither pickingImage nor pendingRequestCode, so results come back tagged
     * with whatever code the last pickImage stored.
     */
    fun launchCamera() {
        startActivityForResult(createCameraIntent(), REQUEST_CODE)
    }

    /**
     * Falls back to the document picker when no app handles ACTION_PICK.
     */
    fun launchPicker() {
        try {
            startActivityForResult(createPickIntent(), REQUEST_CODE)
        } catch (exp: ActivityNotFoundException) {
            launchFallbackPicker()
        }
    }

    /**
     * If no document picker exists either, the failure goes to Crashlytics and a toast, but only
     * while the fragment still has a context.
     */
    fun launchFallbackPicker() {
        try {
            // fallback behaviour...
            startActivityForResult(createDocumentPickIntent(), REQUEST_CODE)
        } catch (exp: ActivityNotFoundException) {
            context?.let {
                AppLog.recordCrash(exp)
                Toast.makeText(
                    it,
                    "Unable to open image picker..",
                    Toast.LENGTH_LONG
                )
                    .show()
            }
        }
    }

    /**
     * Ignored while an earlier chooser is still pending. The chooser's main option is the document
     * picker, with the camera and the gallery picker added as extra entries; whichever is chosen,
     * the result returns under REQUEST_CODE and requestCode is kept for onImageReady.
     */
    fun pickImage(requestCode:Int) {
        if (!pickingImage) {
            AppLog.logDebug(TAG, "not picking, so showing pickah")
            // prevent quick and multiple clicking
            pickingImage = true
            pendingRequestCode = requestCode
            try {
                val pendingCameraIntent = createCameraIntent()
                val pendingPickIntent = createDocumentPickIntent()
                val secondaryIntent = createPickIntent()

                //Create a title for the chooser dialog
                val chooserTitle: String = getString(R.string.pickPicture)

                val chooserIntent = Intent.createChooser(pendingPickIntent, chooserTitle)

                //set the list of intents from which the user will then be able to select one option.
                chooserIntent.putExtra(
                    Intent.EXTRA_INITIAL_INTENTS,
                    arrayOf<Intent?>(pendingCameraIntent, secondaryIntent)
                )

                startActivityForResult(chooserIntent, REQUEST_CODE)
            } catch (excp: Throwable) {
                // If building or starting the chooser fails, picking is re-enabled and the
                // failsafe dialog offers camera or gallery instead.
                AppLog.recordCrash(excp)
                pickingImage = false
                ConfirmDialogFragment.create(
                    BaseDialogFragment
                    .ArgumentBuilder(
                        getString(R.string.take_or_choose),
                        getString(R.string.take_or_choose_explanation),
                        getString(R.string.yes),
                        getString(R.string.pickPicture),
                        getString(R.string.cancel),
                        REQUEST_CODE_FAILSAFE
                    )
                ).showWithTarget(this, REQUEST_CODE_FAILSAFE)
            }
        } else {
            AppLog.logDebug(TAG, "already picking - 'throtling'")
        }
    }

    /**
     * REQUEST_CODE is the only code passed to startActivityForResult here; the other three tag
     * dialogs and the dialogListeners events they produce.
     */
    companion object {
        private const val TAG = "LocalDating"
        private const val PICKING_IMAGE_KEY = "picking_image"
        private const val REQUEST_CODE_KEY = "pending_request_code"
        private const val FILE_KEY = "camera_output_file"
        private const val REQUEST_CODE = 7590
        private const val REQUEST_CODE_SETTINGS = 7593
        private const val REQUEST_CODE_FAILSAFE = 7592
        private const val REQUEST_CODE_PERMISSIONS = 7591
    }

    /**
     * StateHolder hook: retries a pending camera capture with mandatory = false, so missing
     * permission delivers null instead of waiting; always returns true.
     */
    override fun isSelected(): Boolean {
        saveBitmapIfRequired(false)
        return true
    }

    /**
     * StateHolder hook: always shows the permissions dialog, answered under
     * REQUEST_CODE_PERMISSIONS, and returns true.
     */
    override fun isEnabled(): Boolean {
        ConfirmDialogFragment.create(
            BaseDialogFragment.ArgumentBuilder(
                getString(R.string.permissions_required),
                getString(R.string.pick_from_gallery_instead),
                getString(R.string.warningImageNotSetContinue),
                getString(R.string.no),
                getString(R.string.close),
                REQUEST_CODE_PERMISSIONS
        )).showWithTarget(this, REQUEST_CODE_PERMISSIONS)
        return true
    }
}
