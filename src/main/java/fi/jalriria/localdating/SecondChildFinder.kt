package fi.jalriria.localdating

import android.view.View
import android.view.ViewGroup
import resources.ViewIds

/**
 * Gives null when the matches view is missing or has fewer than two children.
 */
object SecondChildFinder : (View) -> View? {
    override fun invoke(it: View): View? {
        return it.findViewById<ViewGroup>(ViewIds.matches)?.getChildAt(1)
    }
}
