/*
 * Reacts to card-stack events on the offer swipe screen by logging analytics, keeping the guide
 * overlay in step, and turning each swipe into a stored response. onCardSwiped is the main path.
 * On the main thread it may show an interstitial. Then, inside runInBackground, it finds the
 * swiped offer, checks guide cards against their required direction, writes the response through
 * the DAO and enqueues a worker. View work such as rewind, scroll or updateGuide is posted back
 * with runOnMainThread.
 */
package app.dating.ui

import android.view.View
import android.view.ViewGroup
import com.google.android.gms.ads.FullScreenContentCallback
import com.yuyakaido.android.cardstackview.CardStackListener
import com.yuyakaido.android.cardstackview.CardStackView
import com.yuyakaido.android.cardstackview.Direction
import fi.jalriria.localdating.AppLog
import fi.jalriria.localdating.MainApplication
import fi.jalriria.localdating.LocalDatingDao
import fi.jalriria.localdating.MainActivity
import fi.jalriria.localdating.OfferCause
import fi.jalriria.localdating.RespondToOfferWorker
import fi.jalriria.localdating.SuperLikeOfferWorker
import fi.jalriria.localdating.SwipeChoice
import fi.jalriria.localdating.FetchType
import fi.jalriria.localdating.ViewState
import app.dating.ui.OfferStackFragment.OfferAdapter
import resources.StringIds
import unnamed.runInBackground
import unnamed.runOnMainThread
import java.util.Date

/**
 * The fragment supplies the layout manager, the pending request list and the dialogs. DAO writes
 * happen only inside runInBackground.
 */
internal class CardSwipeListener(
    private val fragment: OfferStackFragment,
    private val app: MainApplication,
    private val adapter: OfferAdapter,
    private val cardStackView: CardStackView,
    private val dao: LocalDatingDao,
    private val container: ViewGroup
)
    : CardStackListener {
    override fun onCardAppeared(view: View?, position: Int) {
        fragment.context?.let {
            it.logAnalyticsEvent("card_appeared")
        }
        // This is the index of the first offer whose response is still 0, or -1 when every offer
        // has one or the adapter holds no list. For responses [1, 2, 0, 0] it is 2, which makes
        // shouldAddMore true.
        val firstUnanswered = adapter.offers?.indexOfFirst { it.response == 0 } ?: -1
        val shouldAddMore = firstUnanswered != -1
        AppLog.logDebug(
            "LocalDating",
            "onCardAppeared $position $firstUnanswered $shouldAddMore"
        )
        (fragment.activity as MainActivity?)?.updateGuide()
        // Asks the container to redraw and re-measure each time a new card comes to the top.
        container.run {
            this.postInvalidate()
            this.requestLayout()
        }
    }

    override fun onCardCanceled() {
        AppLog.logDebug("LocalDating","onCardCanceled")
    }

    override fun onCardSwiped(direction: Direction?) {
        fragment.context?.let {
            it.logAnalyticsEvent("card_swiped")
        }
        // Interstitials show only when subscription checks are not skipped and the new top
        // position is a multiple of getInterstitialIntervalMs(). With a value of 5, an ad follows
        // the swipes that bring topPosition to 5, 10 and 15. If showInterstitial returns null,
        // nothing further happens.
        fragment.activity?.let { activity ->
            if (!app.shouldSkipSubscriptionCheck() && fragment.stackLayoutManager.topPosition % app.getInterstitialIntervalMs() == 0L) {
                app.showInterstitial(activity)?.let {
                    it.setFullScreenContentCallback(object : FullScreenContentCallback() {
                        override fun onAdDismissed() {
                            super.onAdDismissed()
                            // After the ad closes, the ad-free trial dialog is offered unless
                            // dont_show_ad_dismiss_dialog is set or subscription checks are now
                            // skipped. The fragment is the dialog's target, and 17398 is passed
                            // both in the arguments and as the request code.
                            if (!app.preferences.getBoolean("dont_show_ad_dismiss_dialog",false)
                                && !app.shouldSkipSubscriptionCheck()) {
                                val context = fragment.requireContext()
                                context.logAnalyticsEvent("ad_prompt_subscription")
                                ConfirmDialogFragment.create(BaseDialogFragment.ArgumentBuilder(
                                    fragment.getString(StringIds.try_ad_free_trial),
                                    fragment.getString(StringIds.try_ad_free_trial_explanation),
                                    fragment.getString(StringIds.dialog_positive_button),
                                    fragment.getString(StringIds.dialog_negative_button),
                                    fragment.getString(StringIds.dialog_neutral_button),
                                    17398
                                )).showWithTarget(fragment, 17398)
                            }
                        }
                    })
                }
            }
        }
        AppLog.logDebug("LocalDating","card swiped, marking guide seen")
        // By the time this runs, the layout manager has already moved past the swiped card, so
        // topPosition - 1 is that card's index: swiping card 4 leaves topPosition at 5. If that
        // index is out of range, getOrNull skips the whole update.
        adapter.offers?.getOrNull(fragment.stackLayoutManager.topPosition - 1)?.let { offer ->
            runInBackground {
                // A direction that maps to no SwipeChoice ends processing with nothing stored.
                direction.toSwipeChoice?.let { swipeChoice ->
                    val guideChecks = mapOf(
                        MainActivity.Guide.NOPE_GUIDE.name to Direction.Left,
                        MainActivity.Guide.LIKE_GUIDE.name to Direction.Right,
                        MainActivity.Guide.EXTRA_GUIDE.name to Direction.Top,
                    )
                    // A guide card must be swiped in the direction guideChecks lists for its
                    // offerId, or it is rewound and nothing is stored. An offerId missing from the
                    // map looks up null, which never equals a non-null direction, so unknown guide
                    // ids are rewound too.
                    if (offer.offerCause == OfferCause.GUIDE.ordinal
                        && guideChecks[offer.offerId] != direction) {
                        AppLog.logDebug("LocalDating",
                            "swiped guide to wrong direction - rewinding it")
                        runOnMainThread {
                            cardStackView.rewind()
                        }
                        // return@let leaves the toSwipeChoice lambda, so the card is neither
                        // stored nor sent to any worker.
                        return@let
                    } else if (offer.offerCause == OfferCause.GUIDE.ordinal) {
                        AppLog.logDebug("LocalDating","swiped guide cause type")
                        fragment.context?.let {
                            it.logAnalyticsEvent("guide_swipe_${offer.offerId}")
                        }

                        // Correctly swiped guides are stored locally only; the return@let below
                        // keeps them away from RespondToOfferWorker and SuperLikeOfferWorker.
                        offer.response = swipeChoice.ordinal
                        dao.updateOffer(offer)

                        if (offer.offerId == MainActivity.Guide.LIKE_GUIDE.name) {
                            AppLog.logDebug("LocalDating",
                                "swiped like guide - marking it seen")
                            // Swiping the like guide inserts a local match built from the guide
                            // card's own photos and description, flagged NOT_SEEN with cause
                            // GUIDE.
                            val likeGuideMatch: Match = Match(
                                MainActivity.Guide.LIKE_GUIDE.name,
                                fragment.getString(StringIds.your_match),
                                18,
                                offer.photoUri,
                                offer.photoUris,
                                offer.description,
                                0.0f,
                                OfferCause.GUIDE.ordinal,
                                Date(),
                                ViewState.NOT_SEEN.ordinal,
                                FetchType.OUT_OF_ORDER.ordinal
                            )
                            dao.insertMatch(likeGuideMatch)
                        }
                        AppLog.logDebug("LocalDating",
                            "swiped nope guide - marking it seen")
                        // When fromName yields null for this offerId, no guide is marked seen.
                        MainActivity.Guide.fromName(offer.offerId)?.let {
                            app.markGuideSeen(it)
                        }
                        fragment.refreshGuideOverlays()
                        // updateGuide is posted to the main thread because this block runs in the
                        // background.
                        runOnMainThread {
                            (fragment.activity as MainActivity?)?.updateGuide()
                        }
                        AppLog.logDebug("LocalDating",
                            "guide but offer id is something we don't recognize")
                        return@let
                    }
                    else {
                        AppLog.logDebug("LocalDating", "updating " + offer.name + "s response to " + swipeChoice + " from " + direction)
                    }
                    if (swipeChoice == SwipeChoice.SUPER_LIKE) {
                        fragment.context?.let {
                            it.logAnalyticsEvent("swipe_super_like")
                        }
                        AppLog.logDebug("LocalDating","super like!")
                        // hasItem(1) decides whether a super like is available. Only then is the
                        // response stored and SuperLikeOfferWorker enqueued, with its request id
                        // kept in the fragment's pendingRequestIds.
                        if (app.hasItem(1)) {
                            offer.response = swipeChoice.ordinal
                            dao.updateOffer(offer)
                            SuperLikeOfferWorker.enqueue(offer.offerId).let { id ->
                                fragment.pendingRequestIds.add(id.toString())
                                AppLog.logDebug("LocalDating",
                                    "has super like, enqueing $id"
                                )
                            }
                        } else {
                            // Without a super like, the response stays unset. The stack scrolls
                            // back to the swiped card at topPosition - 1, read on the main thread,
                            // and then the purchase flow starts.
                            AppLog.logDebug("LocalDating",
                                "no super like, rewinding")
                            runOnMainThread {
                                cardStackView.scrollToPosition(
                                    fragment.stackLayoutManager.topPosition - 1
                                )
                                fragment.purchaseSuperLike()
                            }

                        }
                    } else {
                        fragment.context?.let {
                            it.logAnalyticsEvent("swipe_regular")
                        }
                        // Likes and nopes are stored before RespondToOfferWorker is enqueued for
                        // the offer, and only a LIKE also calls checkRateTime.
                        offer.response = swipeChoice.ordinal
                        dao.updateOffer(offer)
                        AppLog.logDebug("LocalDating",
                            "other answer $swipeChoice"
                        )
                        RespondToOfferWorker.enqueue(offer.offerId)
                        if (swipeChoice == SwipeChoice.LIKE) app.checkRateTime()
                    }
                }

            }
        }
    }

    override fun onCardDragging(direction: Direction?, ratio: Float) {
        AppLog.logDebug("LocalDating",
            "onCardDragging $direction $ratio")
    }

    override fun onCardDisappeared(view: View?, position: Int) {
        AppLog.logDebug("LocalDating",
            "onCardDisappeared $position")
    }

    /**
     * Refreshes the guide overlay for the card that came back, including guide cards rewound in
     * onCardSwiped.
     */
    override fun onCardRewound() {
        fragment.context?.let {
            it.logAnalyticsEvent("card_rewound")
        }
        AppLog.logDebug("LocalDating",
            "onCardRewound")
        (fragment.activity as MainActivity?)?.updateGuide()
    }
}
