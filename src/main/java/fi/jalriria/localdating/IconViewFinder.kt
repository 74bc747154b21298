package fi.jalriria.localdating

import android.view.View
import resources.ViewIds

/**
 * Gives null when no view with the icon id is found.
 */
object IconViewFinder : (View) -> View? {
    override fun invoke(it: View): View? {
        return it.findViewById(ViewIds.superLikeButton)
    }
}
