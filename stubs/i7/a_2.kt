// Stand-in for Play services' LocationCallback.
package i7

import com.google.android.gms.location.LocationAvailability
import com.google.android.gms.location.LocationResult

abstract class a_2 {
    open fun onLocationAvailability(locationAvailability: LocationAvailability?) {}

    open fun onLocationResult(locationResult: LocationResult?) {}
}
