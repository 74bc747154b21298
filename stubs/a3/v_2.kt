// Stand-in for the Facebook SDK's setup calls (FacebookSdk): sign-in is local here, so they do nothing.
package a3

import android.content.Context

object v_2 {
    // setApplicationId
    fun V(applicationId: String) {}

    // sdkInitialize
    fun L(context: Context) {}
}
