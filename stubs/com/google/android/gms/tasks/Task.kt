// Stand-in for Play services' Task: every stand-in task is already finished, so listeners hear its outcome at once.
package com.google.android.gms.tasks

class Task<T> internal constructor(internal val result: T?, internal val exception: Exception?) {

    val isSuccessful: Boolean
        get() = exception == null

    /**
     * Called inline, not posted to the main thread.
     */
    fun addOnSuccessListener(listener: OnSuccessListener<T>): Task<T> {
        if (exception == null) {
            listener.onSuccess(result)
        }
        return this
    }

    fun addOnFailureListener(listener: OnFailureListener): Task<T> {
        exception?.let { listener.onFailure(it) }
        return this
    }

    // No stand-in task is ever canceled.
    fun addOnCanceledListener(listener: OnCanceledListener): Task<T> = this

    fun addOnCompleteListener(listener: OnCompleteListener<T>): Task<T> {
        listener.onComplete(this)
        return this
    }
}
