// Stand-in for Play services' OnCompleteListener.
package t7

import com.google.android.gms.tasks.Task

interface c_2<T> {
    fun onComplete(task: Task<T>)
}
