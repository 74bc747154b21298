// Stand-in for Play services' ResolvableApiException: a failure the user can fix through its resolution screen.
package com.google.android.gms.common.api

import android.app.Activity
import android.app.PendingIntent

class ResolvableApiException(private val resolution: PendingIntent) : Exception("resolution required") {

    fun startResolutionForResult(activity: Activity, requestCode: Int) {
        activity.startIntentSenderForResult(resolution.intentSender, requestCode, null, 0, 0, 0)
    }
}
