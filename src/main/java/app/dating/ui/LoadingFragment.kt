/*
 * Shows a loading screen whose message arrives as the "loading_text" fragment argument. Create it
 * through newInstance, because onCreateView reads the arguments with !! and throws when none were
 * set.
 */
package app.dating.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import resources.LayoutIds
import resources.ViewIds

class LoadingFragment: Fragment() {

    companion object {
        fun newInstance(loadingText: String): LoadingFragment {
            val fragment = LoadingFragment()
            val args = Bundle()
            args.putString("loading_text", loadingText)
            // Passing the text in arguments keeps it available when the system recreates the
            // fragment.
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val root = LayoutInflater.from(requireContext()).inflate(
            LayoutIds.fragmentLoading, container, false)
        root.findViewById<TextView>(ViewIds.loadingText).text = arguments!!.getString("loading_text")
        return root
    }
}
