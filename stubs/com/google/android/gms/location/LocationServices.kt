// Stand-in for Play services' LocationServices: hands out the fused location and settings clients.
package com.google.android.gms.location

import android.content.Context

object LocationServices {

    // getFusedLocationProviderClient
    @JvmStatic
    fun a(context: Context): FusedLocationProviderClient = FusedLocationProviderClient(context.applicationContext)

    // getSettingsClient
    @JvmStatic
    fun b(context: Context): SettingsClient = SettingsClient()
}
