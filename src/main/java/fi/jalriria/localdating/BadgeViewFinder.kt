package fi.jalriria.localdating

import android.view.View
import resources.ViewIds

/**
 * Gives null when no view with the badge id is found.
 */
object BadgeViewFinder : (View) -> View? {
    override fun invoke(it: View): View? {
        return it.findViewById<View>(ViewIds.rewindButton)
    }
}
