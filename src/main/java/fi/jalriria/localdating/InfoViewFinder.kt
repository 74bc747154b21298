package fi.jalriria.localdating

import android.view.View
import resources.ViewIds

/**
 * Gives null when no view with the card's info id is found.
 */
object InfoViewFinder : (View) -> View? {
    override fun invoke(it: View): View? {
        // Searches the whole subtree, the root included, and returns the first match.
        return it.findViewById(ViewIds.info)
    }
}
