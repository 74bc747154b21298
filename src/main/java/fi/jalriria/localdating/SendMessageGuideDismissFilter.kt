/*
 * Answers true only when the given fragment is a ChatFragment, and false otherwise.
 */
package fi.jalriria.localdating

import androidx.fragment.app.Fragment

object SendMessageGuideDismissFilter : (Fragment) -> Boolean {
    override fun invoke(fragment: Fragment): Boolean {
        return fragment is ChatFragment
    }
}
