/*
 * Shows a Mapbox map with a fixed pin over its center and returns the camera's center as the
 * chosen place. onCreate sets the access token, inflates the layout and asks the MapView for its
 * map. onMapReady then places the camera, loads the style and, only inside the style callback,
 * wires up search, the user's location, map taps and the confirm button. Search runs as a separate
 * activity, and its result lands in onActivityResult. A location-permission request returns
 * through onPermissionResult to enableLocationComponent.
 */
package fi.jalriria.nogplay

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.mapbox.android.core.permissions.PermissionsListener
import com.mapbox.android.core.permissions.PermissionsManager
import com.mapbox.geojson.Point
import com.mapbox.mapboxsdk.Mapbox
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.location.LocationComponentActivationOptions
import com.mapbox.mapboxsdk.location.modes.CameraMode
import com.mapbox.mapboxsdk.location.modes.RenderMode
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.MapboxMap.OnMapClickListener
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.plugins.places.autocomplete.PlaceAutocomplete
import com.mapbox.mapboxsdk.plugins.places.autocomplete.model.PlaceOptions
import com.mapbox.mapboxsdk.style.layers.PropertyFactory
import com.mapbox.mapboxsdk.style.layers.SymbolLayer
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import geo.CountryCenters
import geo.R

/**
 * Activity that lets the user pick a location on a map, using the
 * Mapbox SDK's GeoJSON source and symbol layer. The
 * [PlaceAutocomplete] plugin is used as well for the search view.
 */
@Suppress("DEPRECATION")
class MapBoxLocationPickerActivity : AppCompatActivity(), PermissionsListener, OnMapReadyCallback {

    /**
     * Set in onMapReady and null until then, so the later callbacks reach it through safe calls.
     */
    private var mapboxMap: MapboxMap? = null
    /**
     * Assigned in onCreate; it hosts the center pin and receives every lifecycle forward.
     */
    private var mapView: MapView? = null
    /**
     * Created only when permission is missing, with this activity as the listener for the outcome.
     */
    private var permissionsManager: PermissionsManager? = null

    /**
     * Shows the user's position when location permission is held and otherwise starts a permission
     * request; it runs from the style callback and again from onPermissionResult after a grant.
     */
    @SuppressLint("MissingPermission")
    private fun enableLocationComponent(style: Style) {
        if (PermissionsManager.areLocationPermissionsGranted(this)) {
            // Without a map the method returns and neither shows the location nor asks for
            // permission.
            val locationComponent = mapboxMap?.locationComponent ?: return

            // this builds the options and then configures the component
            locationComponent.activateLocationComponent(
                LocationComponentActivationOptions.builder(this, style)
                    .build()
            )

            // When there is no last known location, this step leaves the camera at the zoom-2
            // start from onMapReady.
            val location = locationComponent.lastKnownLocation
            if (location != null) {
                // The camera moves to the last known location
                mapboxMap?.moveCamera(CameraUpdateFactory.newCameraPosition(
                    CameraPosition.Builder()
                        .target(LatLng(location.latitude, location.longitude))
                        .zoom(15.0)
                        .build()
                ))
            }

            // Enable to make component visible
            locationComponent.isLocationComponentEnabled = true
            // Set the component's camera mode
            locationComponent.cameraMode = CameraMode.TRACKING
            // Set the component's render mode
            locationComponent.renderMode = RenderMode.NORMAL
        } else {
            // Without permission a manager is created here and asks for it;
            // onRequestPermissionsResult relies on it being non-null.
            permissionsManager = PermissionsManager(this)
            // The user's answer arrives in onRequestPermissionsResult.
            permissionsManager?.requestLocationPermissions(this)
        }
    }

    /**
     * Registers the marker icon, an empty GeoJSON source and a symbol layer that draws that icon
     * from that source; it needs a loaded style, so it runs in the setStyle callback.
     */
    private fun addDroppedMarkerLayer(loadedMapStyle: Style) {
        loadedMapStyle.addImage(
            ("dropped-icon-image"),
            BitmapFactory.decodeResource(
                resources,
                R.drawable.ic_dropped_marker)
        )
        // The source is created without data, so the layer has no features to draw.
        loadedMapStyle.addSource(GeoJsonSource("dropped-marker-source-id"))
        // Visibility "none" keeps the layer hidden, and the two overlap flags stop collisions with
        // other symbols from hiding the icon or being hidden by it.
        @Suppress("DEPRECATION") val properties = arrayOf(
            PropertyFactory.iconImage(("dropped-icon-image")),
            PropertyFactory.visibility("none"),
            PropertyFactory.iconAllowOverlap(true),
            PropertyFactory.iconIgnorePlacement(true)
        )
        // The layer refers to the source by its id string, so the two ids must match.
        loadedMapStyle.addLayer(
            SymbolLayer(DROPPED_MARKER_LAYER_ID, "dropped-marker-source-id")
                .withProperties(*properties)
        )
    }

    /**
     * Makes the search button open the place-search screen; the picked place comes back to
     * onActivityResult under REQUEST_CODE_AUTOCOMPLETE.
     */
    @SuppressWarnings("MissingPermission")
    private fun setupPlaceAutocomplete() {
        findViewById<View>(R.id.search_button).setOnClickListener {
            // Card mode on a light grey background, with at most 10 suggestions, authorised with
            // the same token as the map.
            val intent = PlaceAutocomplete.IntentBuilder()
                .accessToken(getString(R.string.mapbox_access_token))
                .placeOptions(
                    PlaceOptions.builder()
                        .backgroundColor(Color.parseColor("#EEEEEE"))
                        .limit(10)
                        .build(PlaceOptions.MODE_CARDS)
                )
                .build(this@MapBoxLocationPickerActivity)
            startActivityForResult(intent, REQUEST_CODE_AUTOCOMPLETE)
        }
    }

    /**
     * Called once the map requested by getMapAsync in onCreate is ready.
     */
    override fun onMapReady(mapboxMap: MapboxMap) {
        this.mapboxMap = mapboxMap
        // Falls back to the camera's current target when the phone's country gives no center.
        val defaultPosition = CountryCenters.getPhoneCountryCenter(this) ?: mapboxMap.cameraPosition.target
        mapboxMap.moveCamera(
            CameraUpdateFactory.newCameraPosition(
                CameraPosition.Builder().target(
                    defaultPosition
                ).zoom(2.0).build()
            )
        )
        // Everything below needs a loaded style, so the search and confirm buttons have no
        // listeners until this callback runs.
        mapboxMap.setStyle("mapbox://styles/mapbox/streets-v11") { style ->
            setupPlaceAutocomplete()
            enableLocationComponent(style)
            // The pin is a plain view centered over the map rather than a map feature, so it stays
            // still while the map moves and always marks the camera target.
            val imageView = ImageView(this)
            imageView.setImageResource(R.drawable.ic_dropped_marker)
            val params = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER
            )
            imageView.layoutParams = params
            mapView?.addView(imageView)
            addDroppedMarkerLayer(style)
            // A tap recenters the camera on the tapped point at the current zoom, which puts that
            // point under the pin.
            val mapClickListener = OnMapClickListener { point ->
                mapboxMap.moveCamera(
                    CameraUpdateFactory.newCameraPosition(
                        CameraPosition.Builder().target(point)
                            .zoom(mapboxMap.cameraPosition.zoom).build()
                    )
                )
                // Returning true marks the click as handled.
                true
            }
            mapboxMap.addOnMapClickListener(mapClickListener)
            // Returns the point under the pin as the double extras "lat" and "lng" with RESULT_OK,
            // then closes the activity.
            findViewById<Button>(R.id.confirm_button).setOnClickListener {
                Log.d("mapbox", "cameraPosition " + mapboxMap.cameraPosition.target.latitude + ", " + mapboxMap.cameraPosition.target.longitude)
                val intent = Intent()
                intent.putExtra("lat", mapboxMap.cameraPosition.target.latitude)
                intent.putExtra("lng", mapboxMap.cameraPosition.target.longitude)
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        }
    }

    /**
     * Ignores cancelled searches, other request codes, and results that arrive while the map or
     * its style is missing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_AUTOCOMPLETE) {
            val selectedCarmenFeature = PlaceAutocomplete.getPlace(data)
            mapboxMap?.let {
                if (it.style != null) {
                    // Animates over 4000 ms to zoom 14 on the place's point geometry, which leaves
                    // the place under the pin for confirming.
                    it.animateCamera(
                        CameraUpdateFactory.newCameraPosition(
                            CameraPosition.Builder()
                                .target(
                                    LatLng(
                                        (selectedCarmenFeature.geometry() as Point).latitude(),
                                        (selectedCarmenFeature.geometry() as Point).longitude()
                                    )
                                )
                                .zoom(14.0)
                                .build()
                        ), 4000
                    )
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Mapbox.getInstance(this, getString(R.string.mapbox_access_token))
        // This contains the MapView in XML and needs to be called after the access token is configured.
        setContentView(R.layout.activity_location_picker)
        // The MapView gets the saved state through its own onCreate, and getMapAsync later calls
        // onMapReady.
        mapView = findViewById<MapView>(R.id.map_view).apply {
            onCreate(savedInstanceState)
            getMapAsync(this@MapBoxLocationPickerActivity)
        }
    }

    /**
     * Each lifecycle override calls super and then the matching MapView method, as the MapView
     * requires.
     */
    override fun onDestroy() {
        super.onDestroy()
        mapView?.onDestroy()
    }

    public override fun onLowMemory() {
        super.onLowMemory()
        mapView?.onLowMemory()
    }

    public override fun onPause() {
        super.onPause()
        mapView?.onPause()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The manager turns the raw result into the onPermissionResult callback.
        permissionsManager!!.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    public override fun onResume() {
        super.onResume()
        mapView?.onResume()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mapView!!.onSaveInstanceState(outState)
    }

    override fun onStart() {
        super.onStart()
        mapView?.onStart()
    }

    override fun onStop() {
        super.onStop()
        mapView?.onStop()
    }

    /**
     * On a grant, enableLocationComponent runs again and now takes the permitted branch; it
     * returns early when there is no map or style. A denial leaves the camera at its start
     * position.
     */
    override fun onPermissionResult(granted: Boolean) {
        if (granted) {
            val style = mapboxMap?.style ?: return
            enableLocationComponent(style)
        }
    }

    /**
     * Shows the rationale string as a long toast.
     */
    override fun onExplanationNeeded(permissionsToExplain: List<String>) {
        Toast.makeText(this, R.string.location_permission_rationale, Toast.LENGTH_LONG).show()
    }

    companion object {
        /**
         * Identifies the place-search result in onActivityResult.
         */
        private const val REQUEST_CODE_AUTOCOMPLETE = 1412
        /**
         * Id of the hidden symbol layer added in addDroppedMarkerLayer.
         */
        private const val DROPPED_MARKER_LAYER_ID = "DROPPED_MARKER_LAYER_ID"
    }
}
