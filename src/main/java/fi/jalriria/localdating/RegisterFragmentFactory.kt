package fi.jalriria.localdating

import androidx.fragment.app.Fragment

/**
 * Returns a new RegisterFragment on each call; nothing is cached.
 */
object RegisterFragmentFactory : (MainActivity) -> Fragment {
    override fun invoke(activity: MainActivity): Fragment {
        // The activity is not read; newInstance() alone sets the fragment up.
        return RegisterFragment.newInstance()
    }
}
