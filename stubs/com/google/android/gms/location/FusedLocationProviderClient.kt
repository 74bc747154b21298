// Stand-in for Play services' fused location client, backed by android.location.LocationManager (GPS and network providers).
package com.google.android.gms.location

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FusedLocationProviderClient internal constructor(context: Context) {

    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val listeners = HashMap<LocationCallback, LocationListener>()

    private val providers: List<String>
        get() = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .filter { locationManager.allProviders.contains(it) }

    // Each fix of the device's providers reaches the callback on the looper.
    // Without location permission the task fails with the SecurityException.
    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper): Task<Void> {
        val listener = LocationListener { location -> callback.onLocationResult(LocationResult(listOf(location))) }
        return try {
            // Each provider reports on its own, so one callback may hear both GPS and network
            // fixes; priority is ignored.
            for (provider in providers) {
                locationManager.requestLocationUpdates(provider, request.intervalMillis, 0f, listener, looper)
            }
            synchronized(listeners) { listeners.put(callback, listener) }?.let { locationManager.removeUpdates(it) }
            Tasks.forResult(null)
        } catch (e: SecurityException) {
            locationManager.removeUpdates(listener)
            Tasks.forException(e)
        }
    }

    // The newest last-known fix of the providers, or null when none is known
    val lastLocation: Task<Location>
        get() = try {
            Tasks.forResult(providers.mapNotNull { locationManager.getLastKnownLocation(it) }.maxByOrNull { it.time })
        } catch (e: SecurityException) {
            Tasks.forException(e)
        }

    fun removeLocationUpdates(callback: LocationCallback): Task<Void> {
        synchronized(listeners) { listeners.remove(callback) }?.let { locationManager.removeUpdates(it) }
        return Tasks.forResult(null)
    }
}
