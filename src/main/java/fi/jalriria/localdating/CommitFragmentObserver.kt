package fi.jalriria.localdating

import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

class CommitFragmentObserver(
        private val transaction: FragmentTransaction,
        private val activity: MainActivity,
        private val force: Boolean
) : LifecycleObserver {

    // Commits the pending transaction once the activity resumes, observing only once.
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    private fun onResume() {
        // Removing this observer before acting means a later resume never runs this again, even if
        // the call below throws.
        activity.lifecycle.removeObserver(this)
        // The force flag alone picks commit() or commitAllowingStateLoss(); exactly one of them runs.
        if (force) {
            transaction.commit()
        } else {
            transaction.commitAllowingStateLoss()
        }
    }
}
