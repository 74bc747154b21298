package fi.jalriria.localdating

import android.view.View
import resources.ViewIds

/**
 * Gives null when no view with the send message id is found.
 */
object SendMessageButtonFinder : (View) -> View? {
    override fun invoke(it: View): View? {
        // Looks only in the given view's subtree, so the root must contain the button.
        return it.findViewById<View>(ViewIds.sendMessage)
    }
}
