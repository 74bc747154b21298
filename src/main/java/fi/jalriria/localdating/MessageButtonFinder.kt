package fi.jalriria.localdating

import android.view.View
import resources.ViewIds

/**
 * Gives null when no view with the message button id is found.
 */
object MessageButtonFinder : (View) -> View? {
    override fun invoke(it: View): View? {
        // Returns the first match in the subtree when the id repeats.
        return it.findViewById<View>(ViewIds.messageButton)
    }
}
