// Stand-in for Play services' location SettingsClient: the settings check succeeds.
package com.google.android.gms.location

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class SettingsClient internal constructor() {

    // checkLocationSettings
    fun v(request: LocationSettingsRequest): Task<i7.c_2> = Tasks.forResult(i7.c_2())
}
