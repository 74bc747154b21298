/*
 * Reopens the details wizard at a given page; when it finishes, the fragment queues the update
 * work and pops the back stack through the "update-details-backstack" entry.
 */
package fi.jalriria.localdating

import android.os.Bundle
import androidx.fragment.app.FragmentManager

class UpdateDetailsFragment : UserDetailsFragment() {

    override fun onWizardFinished() {
        AppLog.logDebug("LocalDating", "finished UpdateDetailsFragmetn - enqueing update details work")
        UpdateDetailsWorker.enqueue()
        (activity as MainActivity?)?.supportFragmentManager?.popBackStack("update-details-backstack", FragmentManager.POP_BACK_STACK_INCLUSIVE)
    }

    /**
     * Null when there are no arguments, and 0 when the arguments lack "start_page".
     */
    override fun getStartPage(): Int? = arguments?.getInt("start_page")

    companion object {
        fun newInstance(startPage: Int): UpdateDetailsFragment {
            return UpdateDetailsFragment().apply {
                arguments = Bundle().apply {
                    putInt("start_page", startPage)
                }
            }
        }
    }

}
