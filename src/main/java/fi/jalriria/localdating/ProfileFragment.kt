/*
 * Builds a profile screen from two arguments written by create: the row id and the name of a
 * ProfileType. onViewCreated reads both back and picks the matching DAO query. It observes that
 * query for as long as the view lives, and show redraws the texts and photo strip from each row it
 * emits. The fragment keeps no state of its own, so a changed row in the database simply redraws
 * the screen.
 */
package fi.jalriria.localdating

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.dating.ui.Person
import app.dating.ui.formatUnits
import com.bumptech.glide.Glide
import java.util.Locale

/**
 * One person's profile: photos, name, age, distance and description of an offer, a liker or a
 * match, read from the local database by id.
 */
class ProfileFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_profile, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The DAO comes from the application object, so this fragment only works inside an app
        // whose class extends BaseDatingApplication.
        val dao = (requireContext().applicationContext as BaseDatingApplication).datingDao
        // Both arguments are read with !!, so the fragment must be built through create; a bare
        // instance fails here.
        val id = requireArguments().getString(ARG_ID)!!
        when (ProfileType.valueOf(requireArguments().getString(ARG_TYPE)!!)) {
            // Observing with viewLifecycleOwner stops updates when the view is destroyed. A null
            // row is skipped and leaves the last drawn values in place.
            ProfileType.OFFER -> dao.observeOffer(id).observe(viewLifecycleOwner) { it?.let { show(view, it) } }
            ProfileType.LIKER -> dao.observeLiker(id).observe(viewLifecycleOwner) { it?.let { show(view, it) } }
            ProfileType.MATCH -> dao.observeMatch(id).observe(viewLifecycleOwner) { it?.let { show(view, it) } }
        }
    }

    /**
     * Can run many times for one view, once per emission of the observed query.
     */
    private fun show(view: View, person: Person) {
        val app = requireContext().applicationContext as BaseDatingApplication
        view.findViewById<TextView>(R.id.profile_name)?.text = getString(R.string.profile_name_age, person.name, person.age)
        view.findViewById<TextView>(R.id.profile_distance)?.text = Locale.getDefault().formatUnits(requireContext(), person.distance)
        view.findViewById<TextView>(R.id.profile_description)?.text = person.description ?: ""
        val photos = view.findViewById<LinearLayout>(R.id.profile_photos) ?: return
        // Clears the strip first; without it each new emission would add its photos after the old
        // ones.
        photos.removeAllViews()
        // The main photo comes first, then any extra photos; a null extra list gives just the main
        // one.
        for (photo in listOf(person.photoUri) + person.photoUris.orEmpty()) {
            val image = ImageView(requireContext()).apply { adjustViewBounds = true }
            photos.addView(image, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            // Glide.with(this) ties each load to this fragment's lifecycle, and the placeholder
            // shows until the image arrives.
            Glide.with(this).load(app.buildPhotoUrl(photo)).placeholder(R.drawable.placeholder).into(image)
        }
    }

    companion object {
        enum class ProfileType { OFFER, LIKER, MATCH }

        private const val ARG_ID = "id"
        private const val ARG_TYPE = "profile_type"

        /**
         * The type travels as its enum name so that ProfileType.valueOf in onViewCreated can read
         * it back.
         */
        fun create(id: String, profileType: ProfileType): ProfileFragment = ProfileFragment().apply {
            arguments = Bundle().apply {
                putString(ARG_ID, id)
                putString(ARG_TYPE, profileType.name)
            }
        }
    }
}
