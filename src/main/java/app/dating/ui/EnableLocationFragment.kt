package app.dating.ui

import android.Manifest
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import fi.jalriria.localdating.BaseDatingApplication
import fi.jalriria.localdating.MainActivity

/**
 * Shown while there is no location (MainActivity's NO_LOCATION state). Its button asks for the
 * location permission through MainActivity's permission requests; once it is granted, MainActivity
 * passes that on (isSelected) and the application's location settings request runs.
 */
class EnableLocationFragment : Fragment(), StateHolder {

    /**
     * attachToRoot is false because the fragment manager adds the view to the container itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_enable_location, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // If the layout has no such button, no listener is set.
        view.findViewById<Button>(R.id.enable_location_button)?.setOnClickListener {
            // Fine and coarse location get the same explanation text.
            val explanation = getString(R.string.location_permission_explanation)
            (activity as MainActivity?)?.requestPermissions(
                mapOf(
                    Manifest.permission.ACCESS_FINE_LOCATION to explanation,
                    Manifest.permission.ACCESS_COARSE_LOCATION to explanation
                )
            )
        }
    }

    /** The location permission is granted: ask for the location settings. */
    override fun isSelected(): Boolean {
        (activity?.application as BaseDatingApplication?)?.requestLocationSettings()
        return true
    }

    /** The permission stays missing: the button is there for another try. */
    override fun isEnabled(): Boolean = false

    /**
     * The cast throws outside a MainActivity. When the fragment is detached, activity is null and
     * nothing is requested.
     */
    companion object {
        /**
         * The fragment takes no arguments, so a plain instance is enough.
         */
        fun newInstance(): EnableLocationFragment = EnableLocationFragment()
    }
}
