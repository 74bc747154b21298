/*
 * Starts registration when the user finishes the details wizard, unless work under the unique name
 * "register" is still pending.
 */
package fi.jalriria.localdating

import androidx.work.WorkManager
import unnamed.runInBackground

class RegisterFragment : UserDetailsFragment() {

    companion object {

        fun newInstance(): RegisterFragment = RegisterFragment()
    }

    override fun onWizardFinished() {
        runInBackground {
            val workManager = WorkManager.getInstance()
            // get() blocks until WorkManager returns the list of work infos.
            val work = workManager.getWorkInfosForUniqueWork("register").get()

            // Any state not yet finished counts as pending, so an empty list leads to enqueueing.
            val pending = work.firstOrNull { it.state.isFinished.not() }

            if (pending == null) {
                AppLog.logDebug("LocalDating", "registering")
                RegisterWorker.enqueue()
            } else {
                work.forEach {
                    AppLog.logDebug("LocalDating", "theres work in state ${it.state.name}")
                }
                AppLog.logDebug("LocalDating", "register already pending..")
            }
        }
    }

    override fun getStartPage(): Int? = 0

}
