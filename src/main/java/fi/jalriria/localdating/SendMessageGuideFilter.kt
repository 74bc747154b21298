/*
 * Returns true for any ChatFragment and false for every other fragment.
 */
package fi.jalriria.localdating

import androidx.fragment.app.Fragment

object SendMessageGuideFilter : (Fragment) -> Boolean {
    override fun invoke(fragment: Fragment): Boolean {
        return fragment is ChatFragment
    }
}
