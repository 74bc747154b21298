/*
 * Fans out published values of type T to a set of callbacks. A lifecycle subscriber is wrapped in
 * a ListenerConnection. The wrapper joins the set on create and leaves it on destroy, and it is
 * connected on resume and disconnected on pause. Plain callbacks are added and removed by hand.
 */
package fi.jalriria.iap

import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.OnLifecycleEvent
import app.billing.Callback
import billing.ListenerConnection

class QueueEventListeners<T>(val eventListeners: MutableSet<Callback<T>> = mutableSetOf()){

    /**
     * Adding the observer replays events up to the owner's current state. So subscribing from an
     * already resumed owner still adds and connects the wrapper.
     */
    fun subscribe(lifecycleOwner: LifecycleOwner, listener: (T) -> Unit) {
        val connection = ListenerConnection(listener)
        lifecycleOwner.lifecycle.addObserver(object : LifecycleObserver {
            @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
            private fun onCreate() {
                Log.d("iap","added listener on create")
                eventListeners.add(connection)
            }

            @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
            private fun onDestroy() {
                Log.d("iap","removed listener on destroy")
                eventListeners.remove(connection)
            }

            @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
            private fun onResume() {
                Log.d("iap","coonected listener on resume")
                connection.connect()
            }

            @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
            fun onPause() {
                Log.d("iap","disconneceted listener on pause")
                connection.disconnect()
            }
        })
    }

    fun addListener(listener: Callback<T>){
        eventListeners.add(listener)
    }

    fun publish(o: T) {
        Log.d("iap","publishing event ${o}")
        // Calls accept on each listener in set iteration order; the list that map builds is thrown
        // away.
        eventListeners.map { it.accept(o) }
    }

    fun removeListener(listener: Callback<T>){
        eventListeners.remove(listener)
    }
}
