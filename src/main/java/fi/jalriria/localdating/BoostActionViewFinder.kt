package fi.jalriria.localdating

import android.view.View
import resources.ViewIds

/**
 * Gives null when no view with the boost action view id is found under the given view.
 */
object BoostActionViewFinder : (View) -> View? {
    override fun invoke(it: View): View? {
        // The first match in a depth-first search is returned, and the view itself is included.
        return it.findViewById<View>(ViewIds.boostActionView)
    }
}
