/*
 * Shows one match, looked up by the id stored in the fragment arguments. onCreateView inflates the
 * layout and observes that match from datingDao for the view's lifetime. On each non-null emission
 * it leaves the screen if the match is already opened, wires the keep-swiping and
 * open-conversation buttons, and fills the cause indicator, the reason label and both photos.
 * newInstance is how the id gets into the arguments.
 */
package app.dating.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import fi.jalriria.localdating.MainActivity
import fi.jalriria.localdating.MainApplication
import fi.jalriria.localdating.OfferCause
import fi.jalriria.localdating.ViewState
import resources.DrawableRes
import resources.LayoutIds
import resources.ViewIds

class MatchDetailFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = LayoutInflater.from(requireContext()).inflate(LayoutIds.fragmentMatchDetail, container, false)

        // Without a MainApplication context or a datingDao, the inflated layout is returned with
        // nothing bound.
        val mainApplication = context?.applicationContext as MainApplication?
        mainApplication?.datingDao?.let {
            // Both the argument bundle and the match id must be present, or this throws.
            // Observation is tied to this fragment's view lifecycle.
            it.observeMatch(arguments!!.getString(MATCH_ID)!!)?.observe(viewLifecycleOwner, object : Observer<Match?> {
                override fun onChanged(match: Match?) {
                    if(match != null) {
                        // The state is compared to OPENED's ordinal; the rest of the binding still
                        // runs in the same pass after the pop.
                        if (match.matchState == ViewState.OPENED.ordinal) {
                            (activity as MainActivity?)?.supportFragmentManager?.popBackStack()
                        }

                        // Listeners are reassigned on each emission, so the click handlers always
                        // capture the latest match.
                        root.findViewById<Button>(ViewIds.keepSwipingButton).setOnClickListener(object : View.OnClickListener {
                            override fun onClick(v: View?) {
                                // The first tap marks the guide seen and refreshes it in the
                                // activity; later taps only pop back.
                                if (!(mainApplication.hasSeenGuide(MainActivity.Guide.KEEP_SWIPING_GUIDE))) {
                                    mainApplication.markGuideSeen(MainActivity.Guide.KEEP_SWIPING_GUIDE)
                                    (activity as MainActivity).updateGuide()
                                }
                                (activity as MainActivity?)?.supportFragmentManager?.popBackStack()
                            }
                        })

                        (root.findViewById<Button>(ViewIds.openConversationButton)).setOnClickListener(object : View.OnClickListener {
                            // This screen is popped first, and then the conversation for this
                            // match id is opened.
                            override fun onClick(v: View?) {
                                (activity as MainActivity?)?.supportFragmentManager?.popBackStack()
                                (activity as MainActivity?)?.openConversation(match.id)
                            }
                        })

                        // matchCause indexes OfferCause by ordinal, as in Match.showNotification.
                        val cause = OfferCause.values()[match.matchCause]

                        root.findViewById<ImageView>(ViewIds.superLikeIndicator).apply {
                            // The cause's priority doubles as the indicator's drawable resource;
                            // zero hides the view.
                            visibility = if (cause.priority != 0) View.VISIBLE else View.GONE
                            setImageResource(cause.priority)
                        }
                        root.findViewById<TextView>(ViewIds.reasonLabel).apply {
                            text = getString(cause.labelRes, match.name)
                        }

                        val placeholder = DrawableRes.icAccountCircleBlack24dp
                        // The user's own photo; a null URL falls back to the dummy drawable.
                        val uri = mainApplication.primaryPhotoUrl
                        ImageLoader.with(this@MatchDetailFragment)
                            .loadUriOrDummy(uri)
                            .placeholder(placeholder)
                            .circleCrop()
                            .into(root.findViewById<ImageView>(ViewIds.userPhoto))

                        ImageLoader.with(this@MatchDetailFragment)
                            .load(mainApplication.buildPhotoUrl(match.photoUri))
                            .placeholder(placeholder)
                            .circleCrop()
                            .into(root.findViewById<ImageView>(ViewIds.matchPhoto))
                    }
                }
            })

        }

        return root
    }

    override fun onResume() {
        super.onResume()
    }

    companion object {
        /**
         * Key shared by newInstance, which writes it, and onCreateView, which reads it.
         */
        private const val MATCH_ID = "match_id"

        fun newInstance(matchId: String): MatchDetailFragment = MatchDetailFragment().apply {
            arguments = Bundle().apply {
                putString(MATCH_ID, matchId)
            }
        }
    }
}
