/*
 * Runs MapBoxLocationPickerActivity with native graphics and a faked SIM country. It checks where
 * the camera starts for a country, that location permission is requested, that a tap moves the
 * camera and a cancelled search leaves it, and that confirming returns the camera target as "lat"
 * and "lng" extras. openPicker idles after setup and again after getMapAsync, so the map callback
 * has run before the map is returned.
 */
package fi.jalriria.nogplay

import android.Manifest
import android.app.Activity
import android.content.Context
import android.telephony.TelephonyManager
import android.view.View
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.plugins.places.autocomplete.PlaceAutocompleteActivity
import fi.jalriria.localdating.AppHost
import fi.jalriria.localdating.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The Mapbox location picker, from the phone's country to the confirmed lat/lng. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LocationPickerJobsTest {

    /**
     * The picker's start point depends on this value, as the tests below show.
     */
    private fun simCountry(iso: String) {
        val telephony = RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        shadowOf(telephony).setSimCountryIso(iso)
    }

    private fun openPicker(): Pair<MapBoxLocationPickerActivity, MapboxMap> {
        val activity = Robolectric.buildActivity(MapBoxLocationPickerActivity::class.java).setup().get()
        AppHost.idle()
        var map: MapboxMap? = null
        activity.findViewById<MapView>(R.id.map_view).getMapAsync { map = it }
        AppHost.idle()
        // Throws if getMapAsync's callback did not run while idling.
        return activity to map!!
    }

    @Test
    fun pickerStartsAtCountryCentreAndConfirmsTheTappedPoint() {
        simCountry("fi")
        val (activity, map) = openPicker()
        // "fi" gives (64.0, 26.0) at zoom 2.0.
        assertEquals(LatLng(64.0, 26.0), map.cameraPosition.target)
        assertEquals(2.0, map.cameraPosition.zoom, 0.0)
        AppHost.screenshot(activity, "location-picker")
        // Without the location permission the picker asks for it.
        assertTrue(shadowOf(activity).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.ACCESS_FINE_LOCATION))

        // A tap moves the camera (the chosen point) there, keeping the zoom.
        assertTrue(map.performMapClick(LatLng(60.17, 24.94)))
        assertEquals(LatLng(60.17, 24.94), map.cameraPosition.target)
        assertEquals(2.0, map.cameraPosition.zoom, 0.0)

        // Search finds no place: the search screen cancels and the point stays.
        activity.findViewById<View>(R.id.search_button).performClick()
        // The search button starts the autocomplete screen for a result.
        val search = shadowOf(activity).nextStartedActivityForResult
        assertEquals(PlaceAutocompleteActivity::class.java.name, search.intent.component!!.className)
        // With no place to find, the search screen finishes at once; its result code and intent
        // are fed back to the picker.
        val searchScreen = Robolectric.buildActivity(PlaceAutocompleteActivity::class.java, search.intent).setup().get()
        assertTrue(searchScreen.isFinishing)
        shadowOf(activity).receiveResult(search.intent, shadowOf(searchScreen).resultCode, shadowOf(searchScreen).resultIntent)
        assertEquals(LatLng(60.17, 24.94), map.cameraPosition.target)

        // Confirm: the result carries the point as lat/lng.
        activity.findViewById<View>(R.id.confirm_button).performClick()
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // Compared within 1e-9; a missing extra would read as the 0.0 default.
        assertEquals(60.17, shadowOf(activity).resultIntent.getDoubleExtra("lat", 0.0), 1e-9)
        assertEquals(24.94, shadowOf(activity).resultIntent.getDoubleExtra("lng", 0.0), 1e-9)
    }

    @Test
    fun countryWithoutCentreOrWithoutSimFallsBack() {
        // A SIM country the table lacks: the map's own target, at world zoom.
        simCountry("xx")
        // "xx" leaves the map's default target (0, 0) at zoom 2.0.
        openPicker().second.let { assertEquals(LatLng(0.0, 0.0), it.cameraPosition.target); assertEquals(2.0, it.cameraPosition.zoom, 0.0) }
        // No SIM and no network country: the United States' centre.
        simCountry("")
        val (activity, map) = openPicker()
        assertEquals(LatLng(38.0, -97.0), map.cameraPosition.target)
        // Confirming without a tap returns the starting point.
        activity.findViewById<View>(R.id.confirm_button).performClick()
        assertEquals(38.0, shadowOf(activity).resultIntent.getDoubleExtra("lat", 0.0), 1e-9)
        assertEquals(-97.0, shadowOf(activity).resultIntent.getDoubleExtra("lng", 0.0), 1e-9)
    }
}
