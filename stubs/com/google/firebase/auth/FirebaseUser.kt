// Stand-in for Firebase Authentication's signed-in user; its ID token is its uid, which the stub server takes.
package com.google.firebase.auth

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

data class FirebaseUser(val uid: String, val email: String?, val displayName: String?) {

    /** A locally signed-in user has no account photo. */
    val photoUrl: Uri?
        get() = null

    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> = Tasks.forResult(GetTokenResult(uid))
}
