package fi.jalriria.localdating

import androidx.fragment.app.Fragment
import app.dating.ui.LoadingFragment

/**
 * Shown while registration runs; the label comes from the activity's string resources.
 */
object RegisteringFragmentFactory : (MainActivity) -> Fragment {
    override fun invoke(activity: MainActivity): Fragment {
        return LoadingFragment.newInstance(activity.getString(R.string.registering))
    }
}
