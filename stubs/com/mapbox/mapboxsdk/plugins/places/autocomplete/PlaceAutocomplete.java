// Stand-in for the Mapbox Places plugin's search (com.mapbox.mapboxsdk.plugins.places.autocomplete): no geocoding server here, so the search returns no place.
package com.mapbox.mapboxsdk.plugins.places.autocomplete;

import android.app.Activity;
import android.content.Intent;

import com.mapbox.api.geocoding.v5.models.CarmenFeature;
import com.mapbox.mapboxsdk.plugins.places.autocomplete.model.PlaceOptions;

public final class PlaceAutocomplete {

  private PlaceAutocomplete() {
  }

  /** The place chosen in the search: there never is one. */
  public static CarmenFeature getPlace(Intent data) {
    return null;
  }

  /** Builds the intent of the search screen (PlaceAutocompleteActivity, which cancels at once). */
  public static class IntentBuilder {
    public IntentBuilder accessToken(String accessToken) {
      return this;
    }

    public IntentBuilder placeOptions(PlaceOptions placeOptions) {
      return this;
    }

    public Intent build(Activity activity) {
      return new Intent(activity, PlaceAutocompleteActivity.class);
    }
  }
}
