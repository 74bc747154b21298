// Stand-in for Play services' LocationAvailability.
package com.google.android.gms.location

class LocationAvailability(private val available: Boolean) {

    val isLocationAvailable: Boolean
        get() = available

    override fun toString(): String = "LocationAvailability[available=$available]"
}
