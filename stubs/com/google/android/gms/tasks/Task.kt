// Stand-in for Play services' Task: every stand-in task is already finished, so listeners hear its outcome at once.
package com.google.android.gms.tasks

class Task<T> internal constructor(internal val result: T?, internal val exception: Exception?) {

    // isSuccessful
    fun t(): Boolean = exception == null

    // addOnSuccessListener
    fun j(listener: t7.e_2<T>): Task<T> {
        if (exception == null) {
            listener.onSuccess(result)
        }
        return this
    }

    // addOnFailureListener
    fun g(listener: t7.d_2): Task<T> {
        exception?.let { listener.onFailure(it) }
        return this
    }

    // addOnCanceledListener: no stand-in task is ever canceled
    fun b(listener: t7.b_2): Task<T> = this

    // addOnCompleteListener
    fun d(listener: t7.c_2<T>): Task<T> {
        listener.onComplete(this)
        return this
    }
}
