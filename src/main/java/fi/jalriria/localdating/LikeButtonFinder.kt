package fi.jalriria.localdating

import android.view.View
import resources.ViewIds

/**
 * Gives null when no view with the like button id is found.
 */
object LikeButtonFinder : (View) -> View? {
    override fun invoke(it: View): View? {
        // Any view type with this id is returned, the root included.
        return it.findViewById<View>(ViewIds.likeButton)
    }
}
