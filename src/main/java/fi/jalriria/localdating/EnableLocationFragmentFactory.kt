package fi.jalriria.localdating

import androidx.fragment.app.Fragment
import app.dating.ui.EnableLocationFragment

/**
 * Always builds a new EnableLocationFragment; the activity is unused.
 */
object EnableLocationFragmentFactory : (MainActivity) -> Fragment {
    /**
     * Implementing the function type lets this object be passed as a plain lambda.
     */
    override fun invoke(activity: MainActivity): Fragment {
        return EnableLocationFragment.newInstance()
    }
}
