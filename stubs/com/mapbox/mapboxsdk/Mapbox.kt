// Stand-in for the Mapbox Maps SDK entry point (com.mapbox.mapboxsdk.Mapbox): no map renderer or tile server here; the token is accepted.
package com.mapbox.mapboxsdk

import android.content.Context

object Mapbox {
    @JvmStatic
    fun getInstance(context: Context, accessToken: String?): Mapbox = this
}
