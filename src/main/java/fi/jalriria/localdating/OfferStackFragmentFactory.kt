package fi.jalriria.localdating

import androidx.fragment.app.Fragment
import app.dating.ui.OfferStackFragment

/**
 * Builds a fresh OfferStackFragment on every call; the activity is not read.
 */
object OfferStackFragmentFactory : (MainActivity) -> Fragment {
    override fun invoke(activity: MainActivity): Fragment {
        // A new instance on each call, so no caller shares one fragment.
        return OfferStackFragment.create()
    }
}
