/*
 * Helpers on platform types: turning any drawable into a bitmap, checking photo ids, posting
 * notifications only outside instant apps, and chaining WorkManager requests so each runs after
 * the one before. The WorkManager form starts a chain with the first request and passes the rest
 * to the WorkContinuation form, which appends them one at a time by recursion.
 */
package app.dating.ui

import android.annotation.SuppressLint
import android.app.Notification
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable

import androidx.core.app.NotificationManagerCompat
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkContinuation
import androidx.work.WorkManager

import fi.jalriria.localdating.AppLog

import com.google.android.instantapps.InstantApps

import kotlin.math.max

/**
 * A BitmapDrawable's own bitmap is returned unscaled, so the minimums are ignored; any other
 * drawable is drawn into a new bitmap.
 */
fun Drawable.getBitmap(minWidth: Int, minHeight: Int): Bitmap {
    return when (this) {
        is BitmapDrawable -> {
            AppLog.logDebug("LocalDating", "is a bitmapdrawable, returning bitmap as is")
            bitmap
        }
        else -> {
            AppLog.logDebug("LocalDating", "is a other kind of drawable with size $intrinsicWidth x $intrinsicHeight, ensuring is at least $minWidth x $minHeight")
            // A drawable without an intrinsic size reports -1, so with a minimum of 48 the bitmap
            // becomes 48 pixels wide.
            val width = max(intrinsicWidth, minWidth)
            val height = max(intrinsicHeight, minHeight)
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            setBounds(0, 0, canvas.width, canvas.height)
            draw(canvas)
            bitmap
        }
    }
}

fun String.isPhotoId() = Regex("[a-zA-Z0-9]*").matches(this)

fun NotificationManagerCompat.notifyNonInstant(context: Context, notificationId: Int, notification: Notification) {
    if (!InstantApps.isInstantApp(context)) {
        notify(notificationId, notification)
    }
}

/**
 * Appends requests from index onward. With three requests and index 1, the result is
 * start.then(r1).then(r2). An index at or past the size returns this unchanged.
 */
fun WorkContinuation.sequentially(requests: List<OneTimeWorkRequest>, index: Int = 0): WorkContinuation {
    return if (requests.size > index) then(requests[index]).sequentially(
        requests,
        index + 1
    ) else this
}

@SuppressLint("EnqueueWork")
fun WorkManager.sequentially(requests: List<OneTimeWorkRequest>) {
    if (requests.isEmpty()) return
    val flow =
        beginWith(requests.first())

    // Index 1 skips the first request, which beginWith already used. Nothing runs until enqueue is
    // called.
    flow.sequentially(requests, 1).enqueue()
}
