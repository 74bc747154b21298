package fi.jalriria.localdating

import android.view.View
import resources.ViewIds

/**
 * Gives null when no view with the matches action id is found.
 */
object MatchesViewFinder : (View) -> View? {
    override fun invoke(it: View): View? {
        // Searches the whole subtree from the given view, the view itself included.
        return it.findViewById<View>(ViewIds.matchesAction)
    }
}
