/*
 * Shows the onboarding fragment in a single container activity. The intent factory packs page
 * flags, start page and the paging choice into extras, and onCreate reads them back with the same
 * defaults before placing the fragment. Creating the activity also marks the user as onboarded and
 * starts app initialization if needed.
 */
package fi.jalriria.localdating

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import resources.LayoutIds
import resources.ViewIds

/**
 * A single activity to show user onboarding.
 */
class DatingOnboardingActivity: AppCompatActivity() {

    companion object IntentFactory {
        /**
         * Create a new start intent for the activity.
         */
        fun newIntent(context: Context, pagesFlags: Int = 3, startPage: Int = 0, paginate: Boolean = true, flags: Int = Intent.FLAG_ACTIVITY_CLEAR_TOP ): Intent {
            val intent = Intent(context, DatingOnboardingActivity::class.java)
            val args = Bundle()
            // These keys and defaults must match the getIntExtra and getBooleanExtra calls in
            // onCreate, or the fragment gets the fallback values.
            args.putInt("pages_flags", pagesFlags)
            args.putInt("start_page", startPage)
            args.putBoolean("paginate", paginate)
            intent.putExtras(args)
            // Overwrites any flags already on the intent; the default FLAG_ACTIVITY_CLEAR_TOP
            // drops activities above an existing instance of this one.
            intent.flags = flags
            return intent
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // If the application handles the result, it stops here and the superclass never sees it.
        if((application as MainApplication).handleActivityResult(requestCode,resultCode,data)){
            return
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppLog.logDebug("LocalDating", "DatingOnboardingActivity - create")
        (application as MainApplication).setDatingOnboarded(true)
        (application as MainApplication).initializeAppIfNeeded()
        setContentView(LayoutIds.activityFragmentContainer)
        supportFragmentManager.beginTransaction().replace(ViewIds.fragmentContainer, OnboardingFragment.newInstance(intent.getIntExtra("pages_flags", 3),intent.getIntExtra("start_page", 0),intent.getBooleanExtra("paginate", true))).commit()
    }
}
