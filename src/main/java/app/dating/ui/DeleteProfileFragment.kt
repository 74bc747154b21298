/*
 * Builds the delete-profile screen, where each reason checkbox reveals its own detail view and
 * four buttons either send the user elsewhere or finish leaving the app. The toggles map built in
 * onCreateView is used twice: by the visibility listeners, and by the proceed handler, which reads
 * the checked keys to build a report string. The edit, subscribe and boost handlers each pop this
 * fragment off the back stack and then act. Proceed logs an event, sends the reasons in the
 * background, signs out and shows a toast.
 */
package app.dating.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.google.firebase.auth.FirebaseAuth
import fi.jalriria.localdating.MainActivity
import fi.jalriria.localdating.MainApplication
import fi.jalriria.localdating.StartBoostWorker
import resources.LayoutIds
import resources.ViewIds
import unnamed.runInBackground
import unnamed.runOnMainThread

class DeleteProfileFragment : Fragment() {

    /**
     * Bound to one checkbox-to-detail pair from toggles, it looks up the detail view by the
     * entry's value on every change, so it relies on root being the inflated layout.
     */
    private class VisibilityToggleListener(
        private val entry: Map.Entry<Int, Int>,
        private val root: View
    ) :
        CompoundButton.OnCheckedChangeListener {
        override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
            // GONE rather than INVISIBLE, so an unchecked reason's detail view takes no space in
            // the layout.
            root.findViewById<View>(entry.value).visibility =
                if (isChecked) View.VISIBLE else View.GONE
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        val root = LayoutInflater.from(requireContext())
            .inflate(LayoutIds.deleteProfile, container, false)

        // Each reason checkbox shows its detail view while checked
        val toggles = mapOf(
            ViewIds.reasonFoundSomeone to ViewIds.reasonFoundSomeoneDetails,
            ViewIds.reasonNotEnoughMatches to ViewIds.reasonNotEnoughMatchesDetails,
            ViewIds.reasonTooManyAds to ViewIds.reasonTooManyAdsDetails,
            ViewIds.reasonProfileIssue to ViewIds.reasonProfileIssueDetails,
            ViewIds.reasonNoOneNearby to ViewIds.reasonNoOneNearbyDetails,
            ViewIds.reasonBadExperience to ViewIds.reasonBadExperienceDetails,
            ViewIds.reasonTakingBreak to ViewIds.reasonTakingBreakDetails,
            ViewIds.reasonTechnicalProblems to ViewIds.reasonTechnicalProblemsDetails,
            ViewIds.otherReasonCheckBox to ViewIds.otherReasonInput
        )
        // Every key in toggles must be a CheckBox in this layout, or the listener call fails on a
        // missing view; each box gets its own listener for its entry.
        toggles.entries.forEach {
            root.findViewById<CheckBox>(it.key)
                .setOnCheckedChangeListener(VisibilityToggleListener(it, root))
        }

        // Both calls go through a nullable cast of activity, so a detached fragment skips them
        // without error.
        root.findViewById<Button>(ViewIds.editProfileButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                (activity as MainActivity?)?.supportFragmentManager?.popBackStack()

                (activity as MainActivity?)?.showUpdateDetails(5)
            }

        })
        root.findViewById<Button>(ViewIds.subscribeButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                (v.context.applicationContext as MainApplication).let {
                    it.subscribe(it.premiumSku)
                }

                (activity as MainActivity?)?.supportFragmentManager?.popBackStack()
            }

        })

        root.findViewById<Button>(ViewIds.boostButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                (activity as MainActivity?)?.supportFragmentManager?.popBackStack()


                (v.context.applicationContext as MainApplication).let { application ->
                    runInBackground {
                        // The item check, analytics event and worker enqueue all run inside
                        // runInBackground; only the purchase flow is posted back through
                        // runOnMainThread.
                        if (application.hasItem(2)) {
                            application.logAnalyticsEvent("boost_action")
                            StartBoostWorker.enqueue()
                        } else {
                            application.logAnalyticsEvent("boost_action_offer_subscription")

                            runOnMainThread {
                                application.purchaseSku(
                                    application.boostSku,
                                    17391
                                )
                            }
                        }
                    }

                }


            }

        })

        root.findViewById<Button>(ViewIds.proceedDeleteButton).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                // The event is logged before the reasons are built, so it is recorded even if
                // sending the report fails.
                v?.context?.let {
                    it.logAnalyticsEvent("proceed_delete_profile")
                }
                // Checked reason names joined with "|", then "@" and the free-text reason
                val reasons = StringBuilder()
                    .append(
                        toggles
                            .keys
                            .filter {
                                (root.findViewById<View>(it) as CheckBox).isChecked
                            }
                            .map { resources.getResourceName(it) }
                            .joinToString(separator = "|")
                    )
                    .append("@")
                    .append(root.findViewById<EditText>(ViewIds.otherReasonInput)?.text)
                    .toString()
                // With two boxes checked and "slow" typed, reasons reads like
                // pkg:id/a|pkg:id/b@slow, since getResourceName returns full resource names; with
                // nothing checked and no text it is just "@". The steps below do not wait for this
                // request.
                runInBackground {
                    (context?.applicationContext as MainApplication).datingService.reportProfile(
                        "oPe1Dkzrx9kWA625",
                        reasons
                    ).execute()
                }

                // Sign-out happens whatever the report's outcome; this handler does not itself
                // leave the screen.
                FirebaseAuth.getInstance().signOut()

                Toast.makeText(this@DeleteProfileFragment.context, "Hope to see you back soon!",
                    Toast.LENGTH_LONG).show()
            }
        })

        return root
    }

}
