// Stand-in for Play services' LocationResult.
package com.google.android.gms.location

import android.location.Location

class LocationResult(private val locations: List<Location>) {

    // getLocations
    fun S0(): List<Location> = locations

    override fun toString(): String = "LocationResult$locations"
}
