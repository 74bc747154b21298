// Stand-in for Play services' LocationResult.
package com.google.android.gms.location

import android.location.Location

class LocationResult(val locations: List<Location>) {

    override fun toString(): String = "LocationResult$locations"
}
