/*
 * Receives the user's report text for one offer, sends it to the server in the background and, on
 * success, swipes the card left. The report_sent toast appears immediately, before the request
 * finishes, and an unsuccessful response changes nothing else.
 */
package app.dating.ui

import android.content.Context
import android.widget.Toast
import androidx.lifecycle.Lifecycle
import com.yuyakaido.android.cardstackview.Direction
import fi.jalriria.localdating.MainApplication
import resources.StringIds
import unnamed.runInBackground
import unnamed.runOnMainThread

class ReportOfferCallback(
    val offer: Offer,
    val context: Context,
    val fragment: OfferStackFragment
) : (String) -> Unit {
    override fun invoke(report: String) {
        Toast.makeText(context, StringIds.report_sent, Toast.LENGTH_LONG).show()
        runInBackground {
            val reportResult = (context.applicationContext as MainApplication).datingService.reportOffer(offer.offerId, report).execute()
            if (reportResult.isSuccessful) {
                runOnMainThread {
                    // The swipe happens only while the fragment is still resumed, so a report that
                    // completes after the user has left the screen moves no card.
                    if (fragment.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                        fragment.swipeCard(Direction.Left)
                    }
                }
            }
        }
    }
}
