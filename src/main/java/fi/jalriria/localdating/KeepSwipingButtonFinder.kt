package fi.jalriria.localdating

import android.view.View

/**
 * A function object, so it can be passed wherever a View lookup is expected.
 */
object KeepSwipingButtonFinder : (View) -> View? {
    override fun invoke(root: View): View? {
        // Returns null when the root has no descendant with the keep swiping button's id.
        return root.findViewById(resources.ViewIds.keepSwipingButton)
    }
}
