/*
 * Adapts a Kotlin lambda to FirebaseAuth's listener interface, passing every auth-state change
 * straight to it.
 */
package fi.jalriria.localdating

import com.google.firebase.auth.FirebaseAuth

internal class AuthStateCallback(private val callback: (FirebaseAuth) -> Unit) :
    FirebaseAuth.AuthStateListener {
    override fun onAuthStateChanged(firebaseAuth: FirebaseAuth) {
        callback(firebaseAuth)
    }
}
