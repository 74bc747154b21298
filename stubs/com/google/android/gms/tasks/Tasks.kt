// Stand-in for Play services' Tasks: makes finished tasks and reads their results.
package com.google.android.gms.tasks

import java.util.concurrent.ExecutionException

object Tasks {

    /** Returns the task's result, or throws its failure wrapped in an ExecutionException. */
    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun <T> await(task: Task<T>): T {
        // Allowed on the main thread here, unlike Play services.
        task.exception?.let { throw ExecutionException(it) }
        return task.result as T
    }

    internal fun <T> forResult(result: T?): Task<T> = Task(result, null)

    internal fun <T> forException(exception: Exception): Task<T> = Task(null, exception)
}
