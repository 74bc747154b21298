/*
 * Click listener whose onClick ignores every view it receives.
 */
package fi.jalriria.localdating.pages

import android.view.View

object NoOpClickListenerFour : View.OnClickListener {
    override fun onClick(v: View) {
    }
}
