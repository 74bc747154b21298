// Stand-in for FirebaseUI Auth: its sign-in intent opens StandInSignInActivity, which signs a local user in.
package com.firebase.ui.auth

import android.app.ActivityThread
import android.content.Intent

/**
 * IdpConfig ids here are "email", "google" and "facebook", where FirebaseUI uses "password",
 * "google.com" and "facebook.com".
 */
class AuthUI private constructor() {

    fun createSignInIntentBuilder(): SignInIntentBuilder = SignInIntentBuilder()

    class IdpConfig internal constructor(val providerId: String) {
        class EmailBuilder {
            fun build(): IdpConfig = IdpConfig("email")
        }

        class PhoneBuilder {
            fun build(): IdpConfig = IdpConfig("phone")
        }

        class GoogleBuilder {
            fun build(): IdpConfig = IdpConfig("google")
        }

        class FacebookBuilder {
            fun build(): IdpConfig = IdpConfig("facebook")
        }
    }

    class SignInIntentBuilder internal constructor() {
        private var providers: List<IdpConfig> = emptyList()
        private var defaultProvider: IdpConfig? = null

        /**
         * This and the next three setters ignore their arguments, which FirebaseUI applies to its
         * sign-in screen.
         */
        fun setTheme(theme: Int): SignInIntentBuilder = this

        fun setLogo(logo: Int): SignInIntentBuilder = this

        fun setTosAndPrivacyPolicyUrls(tosUrl: String, privacyPolicyUrl: String): SignInIntentBuilder = this

        fun setIsSmartLockEnabled(enableCredentials: Boolean, enableHints: Boolean): SignInIntentBuilder = this

        fun setAvailableProviders(providers: List<IdpConfig>): SignInIntentBuilder {
            this.providers = providers
            return this
        }

        fun setDefaultProvider(config: IdpConfig?): SignInIntentBuilder {
            defaultProvider = config
            return this
        }

        /** The offered providers travel as extras, so a test can see what the sign-in screen was given. */
        fun build(): Intent =
            Intent()
                .setClassName(ActivityThread.currentApplication().packageName, StandInSignInActivity::class.java.name)
                .putStringArrayListExtra(StandInSignInActivity.EXTRA_PROVIDERS, ArrayList(providers.map { it.providerId }))
                .putExtra(StandInSignInActivity.EXTRA_DEFAULT_PROVIDER, defaultProvider?.providerId)
    }

    companion object {
        @JvmStatic
        fun getInstance(): AuthUI = AuthUI()
    }
}
