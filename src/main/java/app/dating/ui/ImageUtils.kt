/*
 * Turns an image file into a rotated copy stored in the MediaStore and returns its content Uri.
 * decodeScaledImage decodes the file at growing inSampleSize values and hands each bitmap to
 * rotateAndSave. rotateAndSave retries the rotation at shrinking scales before saveBitmap inserts
 * it. Both loops move to a smaller size after an OutOfMemoryError, an IllegalArgumentException or
 * a null result, and return null once every size has failed.
 */
package app.dating.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.provider.MediaStore
import fi.jalriria.localdating.AppLog
import resources.StringIds

fun rotateAndSave(context: Context, img: Bitmap, rotation: Float): Uri? {
    RETRY@ for (sampleSize in floatArrayOf(1f, 2f, 4f, 8f, 16f, 32f, 64f)) {
        try {
            val matrix = Matrix()
            matrix.postRotate(rotation)
            // The scale is applied after the rotation, so a 4000x3000 bitmap with rotation 90 and
            // sampleSize 2 becomes 1500x2000.
            matrix.postScale(1f / sampleSize, 1f / sampleSize)
            val rotatedImg = Bitmap.createBitmap(img, 0, 0, img.width, img.height, matrix, true)
            saveBitmap(
                context,
                rotatedImg
            )?.let {
                // A null Uri from saveBitmap does not end the loop, so the next, smaller scale is
                // tried.
                return it
            }
        } catch (ex: OutOfMemoryError) {
            AppLog.logError(
                "LocalDating",
                "Failed to rotate",
                ex
            )
            // To retry and save memory
            continue@RETRY
        } catch (ex: IllegalArgumentException) {
            AppLog.logError(
                "LocalDating",
                "Failed to rotate",
                ex
            )
            // To retry and save memory
            continue@RETRY
        }
    }
    return null
}

fun decodeScaledImage(context: Context, imageUri: Uri, rotation: Int): Uri? {
    RETRY@ for (sampleSize in intArrayOf(1, 4, 8, 16, 32, 64)) {
        AppLog.logDebug("LocalDating", "Decoding bitmap ${imageUri.path}")
        try {
            // decodeFile returns null for an unreadable path, which also falls through to the next
            // sample size. The two steps compound: inSampleSize 4 here and scale 1/2 in
            // rotateAndSave yield one eighth per side.
            BitmapFactory.decodeFile(
                imageUri.path,
                BitmapFactory.Options().apply { inSampleSize = sampleSize })?.let {
                // Convert bitmap to a saveable, rotated version
                rotateAndSave(context, it, rotation.toFloat())?.let { return it }
            }
        } catch (ex: OutOfMemoryError) {
            AppLog.logError(
                "LocalDating",
                "Failed to decodeBitmap ${imageUri.path} with sampleSize $sampleSize",
                ex
            )
            // To retry and save memory
            continue@RETRY
        } catch (ex: IllegalArgumentException) {
            AppLog.logError(
                "LocalDating",
                "Failed to decodeBitmap ${imageUri.path} with sampleSize $sampleSize",
                ex
            )
            // To retry and save memory
            continue@RETRY
        }
    }
    return null
}

private fun saveBitmap(context: Context, bitmap: Bitmap): Uri? {
    val imageUrl = MediaStore.Images.Media.insertImage(
        context.contentResolver,
        bitmap,
        "${context.getString(StringIds.imageTitle)}_${System.currentTimeMillis()}",
        context.getString(StringIds.imageDescription, context.applicationContext.packageName)
    )
    // insertImage yields null when the insert fails, and that null is passed on to the caller.
    return imageUrl?.let { Uri.parse(it) }
}
