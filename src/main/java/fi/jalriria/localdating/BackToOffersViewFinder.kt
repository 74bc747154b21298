package fi.jalriria.localdating

import android.view.View
import resources.ViewIds

/**
 * Looks up the same matches action id as MatchesViewFinder and gives null when absent.
 */
object BackToOffersViewFinder : (View) -> View? {
    override fun invoke(it: View): View? {
        // findViewById checks the given view itself first, then its descendants.
        return it.findViewById<View>(ViewIds.matchesAction)
    }
}
