// Stand-in for Play services' LocationAvailability.
package com.google.android.gms.location

class LocationAvailability(private val available: Boolean) {

    // isLocationAvailable
    fun Q0(): Boolean = available

    override fun toString(): String = "LocationAvailability[available=$available]"
}
