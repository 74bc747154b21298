// Stand-in for Play services' OnCanceledListener.
package com.google.android.gms.tasks

interface OnCanceledListener {
    fun onCanceled()
}
