/*
 * Static helpers that convert an h_2 value to and from JSON text.
 */
package geocoding;

import com.mapbox.api.geocoding.v5.models.h_2;

public final class GeocodingJsonCodec {

  public static String toJson(h_2 geocoding) {
    return geocoding.toJson();
  }

  public static h_2 fromJson(String json) {
    // Null input yields null and is never handed to h_2.d.
    return json == null ? null : h_2.d(json);
  }
}
