// Stand-in for Play services' OnSuccessListener.
package com.google.android.gms.tasks

interface OnSuccessListener<in T> {
    fun onSuccess(result: T?)
}
