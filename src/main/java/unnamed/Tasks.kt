package unnamed

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * A cached pool starts a new thread when none is idle, so tasks never queue behind each other and
 * their order is not kept.
 */
private val backgroundExecutor: ExecutorService = Executors.newCachedThreadPool()
private val mainHandler = Handler(Looper.getMainLooper())

/**
 * Runs [task] on a background thread, for database, disk and network work.
 */
fun runInBackground(task: () -> Unit) {
    backgroundExecutor.execute(task)
}

/**
 * runOnIo and runAction are plain aliases of runInBackground and share its pool.
 */
fun runOnIo(task: () -> Unit) = runInBackground(task)

fun runAction(task: () -> Unit) = runInBackground(task)

/**
 * Posts [task] to the main thread; it runs after the current main-thread work, even when called
 * on the main thread.
 */
fun runOnMainThread(task: () -> Unit) {
    mainHandler.post(task)
}

/**
 * runOnMain and runOnUiThread are aliases; unlike Activity.runOnUiThread they always post and
 * never run inline.
 */
fun runOnMain(task: () -> Unit) = runOnMainThread(task)

fun runOnUiThread(task: () -> Unit) = runOnMainThread(task)

/**
 * Runs the UI follow-up of a check made in the background: [task] goes to the main thread.
 */
fun runAfterCheck(task: () -> Unit) = runOnMainThread(task)

/**
 * Background then main: called on the main thread, [task] runs in the background; called from a
 * background thread, it is posted to the main thread. A background task hands its UI step back
 * by calling runTask again.
 */
fun runTask(task: () -> Unit) {
    // The calling thread decides the direction: from the main thread the task never runs there.
    if (Looper.myLooper() == Looper.getMainLooper()) runInBackground(task) else runOnMainThread(task)
}

/**
 * Runs [task] once [owner] is at least started: at once when it is, else at its next start. It is
 * dropped when the owner is destroyed first. Lifecycles are only read on the main thread, so a
 * call from another thread is posted there first and the task runs there.
 */
fun runWhenStarted(owner: LifecycleOwner, task: () -> Unit) = runWhen(owner, Lifecycle.State.STARTED, task)

/**
 * Runs [task] once this owner is resumed, the same way as [runWhenStarted].
 */
fun LifecycleOwner.whenResumed(task: () -> Unit) = runWhen(this, Lifecycle.State.RESUMED, task)

/**
 * Runs [task] when the activity can take fragment transactions again, that is once it is resumed
 * (after an activity result, for example).
 */
fun LifecycleOwner.withActivity(task: () -> Unit) = whenResumed(task)

private fun runWhen(owner: LifecycleOwner, state: Lifecycle.State, task: () -> Unit) {
    // Lifecycles are read and observed only on the main thread, so the call is repeated there.
    if (Looper.myLooper() != Looper.getMainLooper()) {
        runOnMainThread { runWhen(owner, state, task) }
        return
    }
    val lifecycle = owner.lifecycle
    if (lifecycle.currentState.isAtLeast(state)) {
        task()
    } else if (lifecycle.currentState != Lifecycle.State.DESTROYED) {
        lifecycle.addObserver(object : LifecycleEventObserver {
            override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                if (lifecycle.currentState.isAtLeast(state)) {
                    // Removed before running, so the task runs at most once.
                    lifecycle.removeObserver(this)
                    task()
                } else if (event == Lifecycle.Event.ON_DESTROY) {
                    lifecycle.removeObserver(this)
                }
            }
        })
    }
}
