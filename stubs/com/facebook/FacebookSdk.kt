// Stand-in for the Facebook SDK's setup calls (FacebookSdk): sign-in is local here, so they do nothing.
package com.facebook

import android.content.Context

object FacebookSdk {
    fun setApplicationId(applicationId: String) {}

    fun sdkInitialize(context: Context) {}
}
