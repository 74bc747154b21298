package fi.jalriria.localdating

import android.view.View
import resources.ViewIds

/**
 * Gives null when no view with the super like button id is found.
 */
object SuperLikeButtonFinder : (View) -> View? {
    override fun invoke(it: View): View? {
        // The view type comes from the View? return type; the search stays in the given subtree.
        return it.findViewById(ViewIds.superLikeButton)
    }
}
