/*
 * Handles taps on the more-offers button by showing a rewarded ad. Once a reward is earned, it
 * asks the server to grant it and reloads offers. The reward request runs synchronously inside
 * runInBackground before LoadOffersWorker is enqueued, so the offer load starts only after that
 * call returns. When no rewarded ad is loaded, only a toast appears.
 */
package app.dating.ui

import android.view.View
import android.widget.Toast
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.rewarded.RewardItem
import fi.jalriria.localdating.AppLog
import fi.jalriria.localdating.LoadOffersWorker
import fi.jalriria.localdating.MainApplication
import unnamed.runInBackground

internal class MoreOffersAdClickListener(
    private val fragment: OfferStackFragment,
    private val app: MainApplication
) : View.OnClickListener {
    override fun onClick(v: View?) {
        fragment.context?.let {
            it.logAnalyticsEvent("more_offers_ad")
        }
        AppLog.logDebug("LocalDating", "more offers ad")
        // When the fragment has no activity, the click does nothing beyond logging.
        fragment.activity?.let { activity ->
            if (app.rewardedAd != null) {
                app.showRewardedAd(
                    activity,
                    object : OnUserEarnedRewardListener {
                        override fun onRewarded(reward: RewardItem) {
                            AppLog.logDebug(
                                "LocalDating",
                                "Should reward ${reward.amount}"
                            )
                            // A reward amount of 0 or less grants nothing and loads no offers.
                            if (reward.amount > 0) {

                                runInBackground {
                                    AppLog.logDebug("LocalDating","Reward request")
                                    app.datingService.reward().execute()
                                    AppLog.logDebug("LocalDating","Loading offers")
                                    LoadOffersWorker.enqueue()
                                }
                            }
                        }
                    }
                )
            } else {
                Toast.makeText(
                    fragment.activity,
                    "Rewarded ad not available.. Try again later..",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }
}
