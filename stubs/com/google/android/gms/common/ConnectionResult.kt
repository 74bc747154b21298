// Stand-in for Play services' ConnectionResult status codes.
package com.google.android.gms.common

class ConnectionResult private constructor() {
    companion object {
        const val SUCCESS = 0
    }
}
