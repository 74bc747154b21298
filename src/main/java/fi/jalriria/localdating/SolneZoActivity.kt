/*
 * Shows SolneZoFragment in a single fragment container and routes activity results through the
 * application first.
 */
package fi.jalriria.localdating

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.dating.ui.SolneZoFragment
import resources.LayoutIds
import resources.ViewIds

/**
 * Activity hosting the buy wall fragment
 */
class SolneZoActivity: AppCompatActivity() {

    companion object IntentFactory {
        /**
         * Carries no extras and no flags.
         */
        fun newIntent(context: Context): Intent {
            val intent = Intent(context, SolneZoActivity::class.java)
            return intent
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A result the application handles stops here; otherwise the superclass gets it.
        if((application as MainApplication).handleActivityResult(requestCode,resultCode,data)){
            return
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.activityFragmentContainer)
        // Runs on every create, recreation included, replacing whatever fragment the container
        // held with a new instance.
        supportFragmentManager.beginTransaction().replace(ViewIds.fragmentContainer, SolneZoFragment.create())
            .commit()
    }
}
