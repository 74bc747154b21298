// Stand-in for Play services' LocationRequest.
package com.google.android.gms.location

class LocationRequest private constructor() {

    var priority: Int = 102
        private set
    var intervalMillis: Long = 3600000
        private set
    var fastestIntervalMillis: Long = 600000
        private set

    fun setPriority(priority: Int): LocationRequest {
        this.priority = priority
        return this
    }

    /**
     * Unlike Play services, this leaves the fastest interval as it is rather than resetting it to
     * a sixth of the new interval.
     */
    fun setInterval(millis: Long): LocationRequest {
        intervalMillis = millis
        return this
    }

    fun setFastestInterval(millis: Long): LocationRequest {
        fastestIntervalMillis = millis
        return this
    }

    companion object {
        @JvmStatic
        fun create(): LocationRequest = LocationRequest()
    }
}
