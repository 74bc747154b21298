// Stand-in for FirebaseUI's sign-in screen: signs a local user in and finishes with RESULT_OK.
package com.firebase.ui.auth

import android.app.Activity
import android.os.Bundle
import com.google.firebase.auth.FirebaseAuth

class StandInSignInActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A test may name the user through the extras; otherwise the fixed local user signs in.
        FirebaseAuth.getInstance().signInLocally(
            intent.getStringExtra(EXTRA_UID) ?: "user-1",
            intent.getStringExtra(EXTRA_EMAIL),
            intent.getStringExtra(EXTRA_DISPLAY_NAME)
        )
        setResult(RESULT_OK)
        finish()
    }

    companion object {
        const val EXTRA_UID = "uid"
        const val EXTRA_EMAIL = "email"
        const val EXTRA_DISPLAY_NAME = "display_name"
        const val EXTRA_PROVIDERS = "providers"
        const val EXTRA_DEFAULT_PROVIDER = "default_provider"
    }
}
