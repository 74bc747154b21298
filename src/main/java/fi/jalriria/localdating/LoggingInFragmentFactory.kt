package fi.jalriria.localdating

import androidx.fragment.app.Fragment
import app.dating.ui.LoadingFragment

/**
 * The loading screen text comes from the activity's resources, so it follows locale.
 */
object LoggingInFragmentFactory : (MainActivity) -> Fragment {
    override fun invoke(activity: MainActivity): Fragment {
        return LoadingFragment.newInstance(activity.getString(R.string.logging_in))
    }
}
