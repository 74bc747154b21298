package app.dating.ui

import android.content.Context
import android.graphics.Bitmap
import android.media.FaceDetector
import android.os.AsyncTask
import fi.jalriria.localdating.AppLog

/**
 * Counts the faces in a bitmap off the main thread with android.media.FaceDetector and hands the
 * count to [onFacesCounted] on the main thread. A cancelled task reports nothing.
 */
class FaceCountTask(private val context: Context, private val onFacesCounted: (Int) -> Unit) :
    AsyncTask<Bitmap, Void, Int>() {

    override fun doInBackground(vararg params: Bitmap): Int {
        // Called with no bitmap, the task reports 0 faces.
        val source = params.firstOrNull() ?: return 0
        return try {
            // FaceDetector takes RGB_565 bitmaps of even width only.
            val width = source.width - source.width % 2
            // An odd width is cut by one pixel, e.g. 641 becomes 640. A width of 1 drops to 0 and
            // gives 0 faces.
            if (width <= 0 || source.height <= 0 || source.isRecycled) return 0
            val scaled = if (width != source.width) {
                Bitmap.createScaledBitmap(source, width, source.height, false)
            } else {
                source
            }
            // copy always makes a new RGB_565 bitmap, even when the source already uses that
            // config.
            val bitmap = scaled.copy(Bitmap.Config.RGB_565, false)
            val faces = arrayOfNulls<FaceDetector.Face>(MAX_FACES)
            // findFaces fills at most MAX_FACES slots, so a photo with more faces reports 5.
            val count = FaceDetector(bitmap.width, bitmap.height, MAX_FACES).findFaces(bitmap, faces)
            AppLog.logDebug("LocalDating", "found $count faces")
            count
        } catch (exp: Throwable) {
            AppLog.logError("LocalDating", "face detection failed", exp)
            0
        }
    }

    override fun onPostExecute(result: Int) {
        onFacesCounted(result)
    }

    companion object {
        private const val MAX_FACES = 5
    }
}
