package fi.jalriria.localdating

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.google.firebase.auth.FirebaseAuth

class AuthStateObserver(private val callback: ((FirebaseAuth) -> Unit)) :
    LifecycleObserver {

    private val listener = AuthStateCallback(callback)

    /**
     * Removing on pause and adding on resume keeps the listener attached only while the owner is
     * resumed, so it never fires in the background.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun pause() {
        FirebaseAuth.getInstance().removeAuthStateListener(listener)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun resume() {
        FirebaseAuth.getInstance().addAuthStateListener(listener)
    }
}
