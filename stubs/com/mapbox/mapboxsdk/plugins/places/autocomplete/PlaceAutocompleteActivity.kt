// Stand-in for the Mapbox Places plugin's search screen: it finishes at once as cancelled, with no place.
package com.mapbox.mapboxsdk.plugins.places.autocomplete

import android.app.Activity
import android.os.Bundle

class PlaceAutocompleteActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setResult(RESULT_CANCELED)
        finish()
    }
}
