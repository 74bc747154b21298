/*
 * Shows a swipeable stack of offers read from the database, writes each swipe back to it, and
 * turns dialog and purchase results into follow-up actions. onCreateView builds the stack:
 * OfferAdapter binds offers into OfferViewHolder cards, CardSwipeListener writes each choice and
 * seen time through the DAO, and an observer on observeOffers replaces the adapter list, scrolls
 * to the first unanswered offer and shows the out-of-offers panel when none remain. onAttach
 * subscribes to dialog button and purchase result events keyed by integer request codes, the same
 * codes passed when those dialogs and purchases are started here. Three Runnables on one Handler
 * refresh a countdown, a viewer count and a boost bar about once a second while the fragment is
 * resumed. Guide state from the application decides which swipe directions are allowed and which
 * guide views are shown.
 */
package app.dating.ui

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.format.DateUtils
import android.text.style.RelativeSizeSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.yuyakaido.android.cardstackview.CardStackLayoutManager
import com.yuyakaido.android.cardstackview.CardStackListener
import com.yuyakaido.android.cardstackview.CardStackView
import com.yuyakaido.android.cardstackview.Direction
import com.yuyakaido.android.cardstackview.SwipeAnimationSetting
import fi.jalriria.localdating.AppLog
import fi.jalriria.localdating.BaseDatingApplication
import fi.jalriria.localdating.DatingOnboardingActivity
import fi.jalriria.localdating.FetchType
import fi.jalriria.localdating.ForceMatchWorker
import fi.jalriria.localdating.LoadOffersWorker
import fi.jalriria.localdating.MainActivity
import fi.jalriria.localdating.OfferCause
import fi.jalriria.localdating.LocalDatingDao
import fi.jalriria.localdating.MainApplication
import fi.jalriria.localdating.StartBoostWorker
import fi.jalriria.localdating.SwipeChoice
import fi.jalriria.localdating.UpdateBoostWorker
import fi.jalriria.localdating.UpdateViewersWorker
import fi.jalriria.localdating.ViewState
import app.billing.PurchaseResult
import resources.DrawableRes
import resources.LayoutIds
import resources.StringIds
import resources.ViewIds
import unnamed.runAction
import unnamed.runAfterCheck
import java.util.Date
import java.util.Locale
import kotlin.math.max

class OfferStackFragment : Fragment(), Listener {

    /**
     * Set in onCreateView and null before it; the tickers, reportOffer, swipeCard and the menu
     * handlers reach it through safe calls, so before the view exists they skip their view work.
     */
    private var rootView: View? = null

    /**
     * Restored in onCreate from the "pending_request_ids" bundle entry and written back in
     * onSaveInstanceState, so the list survives recreation of the fragment.
     */
    var pendingRequestIds: MutableList<String> = ArrayList()
        private set

    /**
     * Assigned only in onCreateView; currentOffer, onAction, canShowGuide and CardSwipeListener
     * all read its topPosition, so calling any of them before the view is created throws
     * UninitializedPropertyAccessException.
     */
    lateinit var stackLayoutManager: CardStackLayoutManager

    /**
     * Created once per view in onCreateView; its offers list is replaced wholesale by the
     * observeOffers observer rather than edited in place.
     */
    var offerAdapter: OfferAdapter? = null
        private set

    /**
     * Adapter over the current offer list; a null list counts as zero items, so the stack is empty
     * until the first database delivery arrives.
     */
    class OfferAdapter : RecyclerView.Adapter<OfferViewHolder>() {

        var offers: List<Offer>? = null

        var listener: OfferClickListener? = null

        /**
         * Called for every reuse of a holder, so both click callbacks are set again each time;
         * they read holder.position when clicked, not the position passed to this call.
         */
        override fun onBindViewHolder(holder: OfferViewHolder, position: Int) {
            AppLog.logDebug("LocalDating", "binding $position offer")
            // getOrElse turns an out-of-range position into null, so the holder keeps whatever it
            // last showed instead of throwing.
            offers?.getOrElse(position) { null }?.let {
                holder.bind(it)
            }
            // The card's own click listener, set in bind, calls this lambda; it forwards to
            // onItemInfoRequested, which OfferClickHandler leaves empty.
            holder.onCardTap = {
                listener?.onItemInfoRequested(holder.position)
            }
            // The report view forwards to onItemClicked; OfferClickHandler ignores the position
            // and reports the fragment's current top offer.
            holder.itemView.findViewById<View>(ViewIds.report).setOnClickListener {
                listener?.onItemClicked(holder.position)
            }
        }

        /**
         * Each holder gets a freshly inflated card; there is a single view type.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OfferViewHolder {
            return OfferViewHolder.create(parent)
        }

        /**
         * Null offers give zero items, so the card stack shows nothing before the first delivery.
         */
        override fun getItemCount(): Int {
            return offers?.size ?: 0
        }
    }

    /**
     * Card view holder; it remembers the last photo it loaded so that rebinding the same offer
     * does not start a new image request.
     */
    class OfferViewHolder(private val cardRoot: View) : RecyclerView.ViewHolder(cardRoot) {

        /**
         * photoUri of the most recent load started for this holder; null until the first bind, so
         * the first bind always loads.
         */
        private var imageUrl: String? = null

        /**
         * Set by OfferAdapter after bind; the click listener set in bind reads this property when
         * clicked, so the later assignment still takes effect.
         */
        var onCardTap: (() -> Unit)? = null

        /**
         * Fills the card's text and resets its overlay and badge visibility, because a recycled
         * holder may still carry the state of the card it showed before.
         */
        fun bind(offer: Offer) {
            val defaultLocale = Locale.getDefault()
            // The distance is formatted for the device's default locale using the card's context.
            val formattedDistance = defaultLocale.formatUnits(cardRoot.context, offer.distance)
            // The listener calls onCardTap through the property, so whatever callback the adapter
            // sets after bind is the one that runs.
            cardRoot.setOnClickListener { onCardTap?.invoke() }
            cardRoot.findViewById<TextView>(ViewIds.name).text = offer.name
            cardRoot.findViewById<TextView>(ViewIds.distance).text = formattedDistance
            cardRoot.findViewById<TextView>(ViewIds.age).text = offer.age.toString()

            // Every bind restores the same starting state: the three overlays and the report and
            // info views visible, the nope and like action views gone.
            cardRoot.findViewById<View>(ViewIds.rightOverlay).isVisible = true
            cardRoot.findViewById<View>(ViewIds.leftOverlay).isVisible = true
            cardRoot.findViewById<View>(ViewIds.topOverlay).isVisible = true
            cardRoot.findViewById<View>(ViewIds.nopeOfferAction).isGone = true
            cardRoot.findViewById<View>(ViewIds.likeOfferAction).isGone = true
            cardRoot.findViewById<View>(ViewIds.report).isVisible = true
            cardRoot.findViewById<View>(ViewIds.info).isVisible = true

            AppLog.logDebug("LocalDating", "loading image ${offer.photoUri}")
            // Only a changed photoUri starts a load; e.g. when the observer delivers a list again
            // and this card is rebound with the same photo, no new request is made.
            if (imageUrl != offer.photoUri) {

                // The full address comes from the application's buildPhotoUrl applied to photoUri,
                // and the placeholder drawable fills the photo view until the image arrives.
                ImageLoader.with(cardRoot).load(
                    (cardRoot.context.applicationContext as BaseDatingApplication).buildPhotoUrl(offer.photoUri)
                ).placeholder(DrawableRes.imagePlaceholder).into(
                    cardRoot.findViewById<ImageView>(ViewIds.photo)
                )
                // Recorded right after the load is started, so the next bind with the same photo
                // skips the request.
                imageUrl = offer.photoUri
            }
        }

        /**
         * Factory that keeps inflation in one place for OfferAdapter.onCreateViewHolder.
         */
        companion object OfferViewHolderFactory {

            /**
             * Inflates with attachToRoot false because RecyclerView attaches the card itself;
             * passing the parent still lets the layout params from the XML apply.
             */
            fun create(parent: ViewGroup): OfferViewHolder {
                val view = LayoutInflater.from(
                    parent.context
                ).inflate(
                    LayoutIds.itemOffer,
                    parent, false
                )
                return OfferViewHolder(view)
            }
        }
    }

    /**
     * Receives card stack events: a swipe saves the choice, a card appearing stamps its seen time,
     * and dragging while a guide card is on top clicks the nope button.
     */
    private class CardSwipeListener(
        private val fragment: OfferStackFragment,
        private val application: MainApplication,
        private val offerAdapter: OfferAdapter,
        private val cardStack: CardStackView,
        private val offerDao: LocalDatingDao,
        private val rootView: View) : CardStackListener {

        /**
         * Runs after a card has left the stack, whether it was dragged or thrown by swipeCard.
         */
        override fun onCardSwiped(direction: Direction?) {

            // Without a list there is nothing to record, so the event is dropped.
            val offers = offerAdapter.offers ?: return

            // topPosition has already moved past the swiped card, so the swiped card sits at
            // topPosition - 1; e.g. swiping the first card leaves topPosition at 1 and reads
            // offers[0].
            val swipedOffer = offers[fragment.stackLayoutManager.topPosition - 1]
            // Left, Right and Top map to NOPE, LIKE and SUPER_LIKE ordinals; any other direction,
            // including null, returns before anything is written.
            val choice = when (direction) {
                Direction.Left -> SwipeChoice.NOPE.ordinal
                Direction.Right -> SwipeChoice.LIKE.ordinal
                Direction.Top -> SwipeChoice.SUPER_LIKE.ordinal
                else -> return
            }
            // The Offer object inside the adapter list is changed directly and then saved, so the
            // in-memory list and the database row carry the same choice and choice time.
            swipedOffer.response = choice
            swipedOffer.choiceMadeAt = Date()
            AppLog.logDebug("LocalDating", "returning: $choice")
            // A like logs "like" and runs checkRateTime inside runAction; a super like only logs
            // "superlike"; a nope logs nothing here.
            if (direction == Direction.Right) {
                rootView.context?.let { it.logAnalyticsEvent("like") }
                runAction {
                    application.checkRateTime()
                }
            } else if (direction == Direction.Top) {
                rootView.context?.let { it.logAnalyticsEvent("superlike") }
            }
            // The DAO write runs inside runAction; for a guide card the offerId must be the name
            // of a Guide constant, because valueOf throws IllegalArgumentException for any other
            // string.
            runAction {
                offerDao.updateOffer(swipedOffer)
                if (swipedOffer.offerCause == OfferCause.GUIDE.ordinal) {
                    application.markGuideSeen(
                        MainActivity.Guide.valueOf(
                            swipedOffer.offerId
                        )
                    )
                }
            }
        }

        override fun onCardRewound() {
        }

        override fun onCardCanceled() {
        }

        /**
         * Stamps choiceSeenAt on the offer now at the top and saves it straight away through
         * application.datingDao, not inside runAction; with no list it only logs.
         */
        override fun onCardAppeared(view: View?, position: Int) {
            val topOffer = offerAdapter.offers?.get(fragment.stackLayoutManager.topPosition)
            topOffer?.choiceSeenAt = Date()
            if (topOffer != null) {
                application.datingDao.updateOffer(topOffer)
            }
            AppLog.logDebug("LocalDating", "onCardAppeared $position)")
        }

        override fun onCardDisappeared(view: View?, position: Int) {
        }

        /**
         * Called on every drag movement; canShowGuide is true whenever the top card is a guide
         * offer, and then NOPE_GUIDE is marked seen and the nope button click throws the card left
         * through swipeCard.
         */
        override fun onCardDragging(direction: Direction?, ratio: Float) {
            runAfterCheck {
                if (fragment.canShowGuide(MainActivity.Guide.NOPE_GUIDE)) {
                    application.markGuideSeen(MainActivity.Guide.NOPE_GUIDE)
                    rootView.findViewById<ImageView>(ViewIds.nopeButton).performClick()
                }
            }
        }
    }

    /**
     * Handles the more-offers ad button; once "dont_show_ad_dismiss_dialog" is set it subscribes
     * straight away, otherwise it shows the dialog whose buttons are handled in onAttach under the
     * same code 17398.
     */
    private class MoreOffersAdClickListener(
        private val fragment: Fragment,
        private val application: BaseDatingApplication) : View.OnClickListener {

        override fun onClick(v: View) {
            fragment.context?.let { it.logAnalyticsEvent("more_offers_ad") }
            // onAttach sets this preference when the dialog's neutral button is pressed with code
            // 17398, so after that choice every later click skips the dialog.
            if (application.preferences.getBoolean("dont_show_ad_dismiss_dialog", false)) {
                application.subscribe(
                    application.premiumSku,
                    17398
                )
                fragment.context?.let { it.logAnalyticsEvent("ad_dismiss_subscribe") }
            } else {
                // The dialog is targeted at the fragment with 17398; a positive press subscribes
                // with that code in onAttach, a neutral press stores the preference checked above.
                AdDismissDialog.create(
                        application,
                        17398
                    ).showWithTarget(
                    fragment,
                    17398)
            }
        }
    }

    /**
     * Callbacks from OfferAdapter cards: onItemClicked for the report view, onItemInfoRequested
     * for a tap on the card.
     */
    interface OfferClickListener {
        fun onItemClicked(position: Int)
        fun onItemInfoRequested(position: Int)
    }

    /**
     * Connects card clicks to the fragment: a report click opens the report confirmation for the
     * current top offer and an info request does nothing.
     */
    private class OfferClickHandler(
        private val adapter: OfferAdapter,
        private val fragment: OfferStackFragment,
        private val application: BaseDatingApplication
    ) : OfferClickListener {
        override fun onItemClicked(position: Int) {
            fragment.reportOffer()
        }

        override fun onItemInfoRequested(position: Int) {
        }
    }

    /**
     * Function object passed to runAfterCheck from the boost menu action; it starts the boost
     * purchase with code 17391, whose result is handled in onAttach.
     */
    private class PurchaseBoostAction(
        private val application: BaseDatingApplication) : () -> Unit {
        override fun invoke() {
            application.purchaseSku(application.boostSku, 17391)
        }
    }

    /**
     * Shown after a boost starts unless the user chose not to see it again; the negative button
     * arrives in onAttach with code 17397 and sets "dont_show_boost_dialog".
     */
    private fun showBoostDialog(application: BaseDatingApplication) {
        if (!application.preferences.getBoolean("dont_show_boost_dialog", false)) {
            val title = getString(StringIds.youAreNowBeingBoosted)

            val message = getString(StringIds.youAreNowBeingBoostedExplanation)
            val positiveButton = getString(StringIds.boostDialogOk)
            val negativeButton = getString(StringIds.dontShowAgain)

            // 17397 here is a dialog code; the same number is also used as a purchase code by the
            // more-offers button, but the two arrive on different event streams in onAttach.
            ConfirmDialogFragment.create(BaseDialogFragment.ArgumentBuilder(
                title,
                message,
                positiveButton,
                negativeButton,
                null,
                17397)).showWithTarget(
                this,
            17397)
        }
    }

    /**
     * Does nothing when detached; on a failed result with no fallback, code 17393 opens
     * onboarding, and on success it leads to the message confirmation or the message fragment.
     */
    private fun purchaseMessage() {
        val application = context?.applicationContext as BaseDatingApplication?
        application?.purchaseSku(application.messageSku, 17393)
    }

    /**
     * Starts the super like purchase with code 17390; on success onAttach shows either a
     * confirmation dialog (17395) or the grab-attention fragment.
     */
    fun purchaseSuperLike() {
        val application = context?.applicationContext as BaseDatingApplication?
        application?.purchaseSku(application.superLikesSku, 17390)
    }

    /**
     * Reports the current top card; nothing happens when the fragment is detached or the stack has
     * no top card, and confirming passes the offer, context and fragment to ReportOfferCallback.
     */
    fun reportOffer() {
        rootView?.context?.let { it.logAnalyticsEvent("report") }
        AppLog.logDebug("LocalDating", "onOptionsItemSelected report")
        context?.let { safeContext ->
            currentOffer?.let { offer ->
                askConfirmation(
                    safeContext,
                    allowCancel = true,
                    withEmail = true,
                    title = StringIds.reportTitle,
                    content = StringIds.reportSubtitle,
                    onConfirmed = ReportOfferCallback(
                        offer,
                        safeContext,
                        this
                    )
                )
            }
        }
    }

    /**
     * Listener callback that brings the stack in line with guide progress: allowed swipe
     * directions become all cardDirections of the available guides, then each guide action's view
     * is shown or hidden.
     */
    override fun onAction() {
        stackLayoutManager.setDirections(availableGuides().map {
            it.cardDirections
        }.flatten())

        // Read after the directions are set; it decides whether any card is left to show guides
        // over.
        val currentPosition = stackLayoutManager.topPosition

        val size = offerAdapter?.offers?.size ?: 0
        // At or past the end of the list, or with no list, every guide action's view is hidden and
        // the method returns; e.g. size 0 with topPosition 0 hides all of them.
        if ((currentPosition >= size)) {
            AppLog.logDebug("LocalDating", "updateGuide - no offers left, hiding all")
            MainActivity.Guide.values().forEach { guide ->
                guide.actions.forEach { action ->
                    val guideView = activity?.findViewById<ViewGroup?>(
                        android.R.id.content
                    )?.let {
                        action.findView(it)
                    }
                    guideView?.let {
                        it.hideAnimation()
                    }
                }
            }
            return
        }

        // Views shown so far in this pass; a later guide that is hidden but uses the same view
        // does not hide it again, so one shared view stays visible if any earlier guide shows it.
        val guideViews = ArrayList<View>()
        MainActivity.Guide.values().forEach { guide ->
            guide.actions.forEach { action ->
                val contentView = activity?.findViewById<ViewGroup?>(android.R.id.content)
                val guideView = contentView?.let {
                    action.findView(it)
                }
                // The offer list is read again for each action, so the guide-offer check below
                // always sees the adapter's current list.
                val offers = offerAdapter?.offers

                val hasGuideOffers = offers?.any { it.offerCause == OfferCause.GUIDE.ordinal }
                // A guide is hidden only when it is not available and either no list is loaded or
                // the list holds at least one guide offer; with a loaded list and no guide offers,
                // every guide view is shown.
                val hideGuide = (!availableGuides().contains(guide)) && (offers == null || hasGuideOffers == true)

                if (hideGuide) {
                    AppLog.logDebug("LocalDating", "updateGuide - guide $guideView $guide hide")
                    if (guideView != null) {
                        if (!guideViews.contains(guideView)) {
                            guideView.hideAnimation()
                        }
                    }
                } else {
                    AppLog.logDebug("LocalDating", "updateGuide - guide $guideView $guide show")
                    if (guideView != null) {
                        guideView.showAnimation()
                        guideViews.add(guideView)
                    }
                }
            }
        }
    }

    /**
     * Handler() binds to the looper of the thread that constructs the fragment; all three tickers
     * are posted on it, so they run one after another, never at the same time.
     */
    val handler = Handler()

    /**
     * Countdown shown once every offer has been answered; new offers are due 4 hours after the
     * newest offer was created, and at zero the loader worker is queued.
     */
    private val newOffersCountdown = object : Runnable {
        override fun run() {
            // Any offer with response 0 counts as unanswered; with no list this is false, so the
            // countdown still runs.
            val hasUnanswered = offerAdapter?.offers?.any { it.response == 0 } ?: false
            // Removing queued copies of itself first means posting it several times, from onResume
            // and the offer observer, still leaves only one one-second loop.
            handler.removeCallbacks(this)
            if (!hasUnanswered) {
                (context?.applicationContext as BaseDatingApplication?)?.let { mainApplication ->
                    val startedAt = offerAdapter?.offers?.maxByOrNull { it.createdAt.time }?.createdAt?.time
                        ?: mainApplication.installedAtMs

                    // Remaining time is clamped at 0; e.g. startedAt 1 h 30 min 5 s ago leaves 2 h
                    // 29 min 55 s, giving hours 2, minutes 29, seconds 55.
                    val milliSeconds = max(startedAt + DateUtils.HOUR_IN_MILLIS * 4 - System.currentTimeMillis(), 0L)
                    val seconds = milliSeconds / 1000 % 60
                    val minutes = milliSeconds / DateUtils.MINUTE_IN_MILLIS % 60
                    val hours = milliSeconds / DateUtils.HOUR_IN_MILLIS
                    // Hours are not reduced modulo 24; with the 4-hour window, days is 0 unless
                    // startedAt lies in the future.
                    val days = milliSeconds / DateUtils.DAY_IN_MILLIS

                    // Parts are joined with single spaces and zero parts are left out, except
                    // seconds, which always appear; e.g. 2 h 0 min 5 s gives "2h 5s".
                    var result = ""
                    if (days > 0) result = "$days days"
                    if (hours > 0) {
                        if (result.isNotEmpty()) result += " "
                        result += "${hours}h"
                    }
                    if (minutes > 0) {
                        if (result.isNotEmpty()) result += " "
                        result += "${minutes}min"
                    }
                    if (result.isNotEmpty()) result += " "
                    result += "${seconds}s"
                    AppLog.logDebug("LocalDating", "timeToNewOffers $milliSeconds $result")

                    val resultString = getString(StringIds.timeToNewOffers, result)
                    val spannableString = SpannableStringBuilder(resultString)
                    // The span shrinks everything from character offset 24 to the end of the
                    // formatted string to half size.
                    spannableString.setSpan(RelativeSizeSpan(0.5f), 24, resultString.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
                    rootView?.findViewById<TextView>(ViewIds.newOffersCountdown)?.text =
                    if (milliSeconds > 0) spannableString else getString(StringIds.newOffersReady)
                    // While time remains the loop reposts each second, but only when resumed; at
                    // zero it stops and queues LoadOffersWorker, and the offer observer restarts
                    // the tickers when a fully answered list arrives again.
                    if (milliSeconds > 0) {
                        if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                            handler.postDelayed(this, 1000)
                        }
                    } else {
                        LoadOffersWorker.enqueue()
                    }
                }
            }
        }
    }

    /**
     * Shows the profile viewer count while no unanswered offer is left and queues a viewer update
     * on wall-clock seconds divisible by 30.
     */
    private val profileViewersTicker = object : Runnable {
        override fun run() {
            AppLog.logDebug("LocalDating", "updateProfileViewers.run()")
            val hasUnanswered = offerAdapter?.offers?.any {
                it.response == 0
            } ?: false
            handler.removeCallbacks(this)
            // Returns after removing queued copies, so the loop stops for good while any
            // unanswered offer exists, until postTickers runs again.
            if (hasUnanswered) return

            AppLog.logDebug("LocalDating", "there's no unanswered offer, proceeding")
            (context?.applicationContext as BaseDatingApplication?)?.let { mainApplication ->

                AppLog.logDebug("LocalDating", "mainApplication exists, proceeding - ${mainApplication.userDetails.getViewers()}")
                rootView?.findViewById<TextView>(ViewIds.profileViewers)?.text =
                    getString(StringIds.profileViewersCount, mainApplication.userDetails.getViewers())

                // Epoch seconds modulo 30; e.g. second 1710 (57 × 30) gives 0 and queues a worker,
                // 1711 gives 1 and does not, so roughly every 30 s.
                val secondsMod = ((System.currentTimeMillis() / 1000) % 30)
                AppLog.logDebug("LocalDating", "secondsModFive: $secondsMod")

                if (secondsMod == 0L) {
                    UpdateViewersWorker.enqueue()
                }


                // When not resumed the loop ends here; onResume calls postTickers to start it
                // again.
                if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                    handler.postDelayed(this, 1000)
                } else {
                    AppLog.logDebug("LocalDating", "not resumed ${lifecycle.currentState}")
                }
            }
        }
    }

    /**
     * Refreshes the boost multiplier, icon and progress bar from userDetails; it is run on each
     * userDetails change and keeps ticking once a second while a boost is active and the fragment
     * is resumed.
     */
    val boostProgressTicker = object : Runnable {
        @SuppressLint("SetTextI18n")
        override fun run() {
            AppLog.logDebug("LocalDating", "updating boost")
            // Drops queued copies so that a run from the userDetails listener does not start a
            // second loop next to one already running.
            handler.removeCallbacks(this)
            (context?.applicationContext as BaseDatingApplication?)?.let { application ->
                val userDetails = application.userDetails
                if (userDetails != null) {
                    val contentView = activity?.findViewById<ViewGroup?>(android.R.id.content)
                    // The boost views are looked up in the activity content view, not in rootView,
                    // so they are found wherever the activity places them.
                    val boostProgress = contentView?.findViewById<TextView?>(ViewIds.boostMultiplier)
                    if (userDetails.hasKey("boost_multiplier") && boostProgress != null) {
                        boostProgress.text = "${userDetails.getFloat("boost_multiplier")}x"
                    }
                    // A percent of -1 is treated as no boost: the off icon is set and both the
                    // multiplier text and the progress bar are hidden.
                    val boostPercent = userDetails.getBoostPercent()
                    AppLog.logDebug("LocalDating", "boostProgress $boostPercent")
                    contentView?.findViewById<ImageView>(ViewIds.boostIcon)?.setImageResource(if (boostPercent == -1) DrawableRes.boostIconOff else
                    DrawableRes.boostIconOn)
                    boostProgress?.isVisible = boostPercent != -1

                    contentView?.findViewById<ProgressBar>(ViewIds.boostProgress)?.run {
                        AppLog.logDebug("LocalDating", "updating progress bar visibility")
                        progress = boostPercent
                        this.isVisible = boostPercent != -1
                        // The background is set even when the bar is hidden, so it is already
                        // right when the bar shows again.
                        this.setBackgroundResource(if (boostPercent == -1) DrawableRes.boostIconOn else DrawableRes.boostBarBackground)
                    }

                    if (userDetails.hasBoost()) {
                        AppLog.logDebug("LocalDating", "theres boost")
                        val now = System.currentTimeMillis()
                        // Limits boost refreshes to one per 60 s by storing the time in
                        // userDetails; e.g. last update at t and a tick at t + 61 000 ms queues
                        // UpdateBoostWorker and stores the new time.
                        val timeSinceUpdate = now - userDetails.getLong("last_boost_update")
                        if (timeSinceUpdate > 60000) {
                            UpdateBoostWorker.enqueue()
                            userDetails.putLong("last_boost_update", now)
                        }
                        // Only an active boost keeps the loop going; without one the ticker runs
                        // once per call and stops.
                        if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                            handler.postDelayed(this, 1000)
                        }
                    } else {
                        AppLog.logDebug("LocalDating", "theres no boost")
                    }
                }
            }
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {

        // Inflated with the host context and attachToRoot false, since the fragment manager
        // attaches the returned view.
        val root = LayoutInflater.from(requireContext()).inflate(LayoutIds.fragmentOfferStack,
                container, false
        ) as ViewGroup
        rootView = root

        // The application must be a MainApplication; any other application class makes this cast
        // throw ClassCastException.
        val application = context?.applicationContext as MainApplication

        val offerDao = application.datingDao

        // Each item change redraws the badges over the whole window; refreshGuideOverlays does the
        // same once on demand.
        application.datingDao.observeItems().observe(viewLifecycleOwner) { items ->
            val windowRoot = activity?.window?.decorView?.rootView
            updateBadges(windowRoot as ViewGroup?, items)
        }

        // Starts the premium subscription with code 17397; if it fails with no fallback, onAttach
        // opens onboarding with 2, 4, false.
        root.findViewById<Button>(ViewIds.moreOffersButton).setOnClickListener {
            context?.let {
                it.logAnalyticsEvent("more_offers")
            }
            AppLog.logDebug("LocalDating", "more offers trial")
            application.subscribe(
                application.premiumSku,
                17397
            )
        }
        root.findViewById<Button>(
            ViewIds.moreOffersAdButton
        ).setOnClickListener(app.dating.ui.MoreOffersAdClickListener(this, application))
        val swipeView = root.findViewById<CardStackView>(ViewIds.cardStack)
        // The adapter is built first because both the click handler and the swipe listener need
        // it.
        offerAdapter = OfferAdapter().also { offerAdapter ->
            offerAdapter.listener = app.dating.ui.OfferClickHandler(
                    offerAdapter,
                    this,
                    application
            )
        }
        // The layout manager is created with the swipe listener, then both are attached to the
        // card stack below; the listener holds the same adapter and root view.
        stackLayoutManager = CardStackLayoutManager(context,
                app.dating.ui.CardSwipeListener(
                        this,
                        application,
                        offerAdapter!!,
                        swipeView!!,
                        offerDao,
                        root
                )
        )
        swipeView.run {
            adapter = offerAdapter
            layoutManager = stackLayoutManager
        }

        // Bound to the view lifecycle, so it stops when the view is destroyed and begins again
        // with the next view.
        application.datingDao.observeOffers().observe(viewLifecycleOwner) { offers ->

            AppLog.logDebug("LocalDating", "has ${offers.size} offers")

            val oldOffers = offerAdapter!!.offers
            // The new list is installed before any notification, so DiffUtil dispatches and
            // rebinds already see the new data.
            offerAdapter!!.offers = offers

            // The first non-empty list after none triggers a full rebind; a change in size is
            // diffed with ItemDiffCallback; a list of the same size dispatches nothing, so cards
            // already bound are not rebound.
            if (oldOffers == null || oldOffers.isEmpty()) {
                AppLog.logDebug("LocalDating", "setting offers as new offers ${offers.size}")
                offerAdapter!!.notifyDataSetChanged()
            } else if (offers.size != oldOffers.size) {
                AppLog.logDebug("LocalDating", "adding new offers ${offers.size}")
                val diffUtilResult =
                        DiffUtil.calculateDiff(ItemDiffCallback(oldOffers, offers))
                diffUtilResult.dispatchUpdatesTo(offerAdapter!!)
            } else {
                AppLog.logDebug("LocalDating", "size didn't change, we only add offers, nothing to add ${offers.size}")
            }

            val topPosition = stackLayoutManager.cardStackState.topPosition
            // The first offer with response 0 is the one the stack should show; -1 means every
            // offer is answered or the list is empty.
            val firstUnseenIndex = offers.indexOfFirst { it.response == 0 }
            AppLog.logDebug("LocalDating", "topPosition: $topPosition firstUnseenIndex: $firstUnseenIndex ${offers.getOrNull(firstUnseenIndex)}")

            val hasUnseen = firstUnseenIndex != -1
            // With nothing left to answer, LoadOffersWorker is queued, the out-of-offers panel
            // shows, the stack turns INVISIBLE and the tickers start.
            if (!hasUnseen) LoadOffersWorker.enqueue()

            root.run {
                findViewById<LinearLayout>(ViewIds.outOfOffersIndicator).apply {
                    isVisible = !hasUnseen
                }

                swipeView.apply {
                    // INVISIBLE keeps the stack's layout space, so the out-of-offers panel shows
                    // in its place without the layout shifting.
                    visibility = if (hasUnseen) View.VISIBLE else View.INVISIBLE
                }
            }

            if (hasUnseen) {
                AppLog.logDebug("LocalDating", "haven't seen $firstUnseenIndex aka ${offers[firstUnseenIndex].name}")
            } else {
                postTickers()
            }
            // Brings the stack to the first unanswered offer; e.g. offers 0 to 2 answered and
            // topPosition 0 after recreation scrolls to 3.
            if (hasUnseen && topPosition != firstUnseenIndex) {
                AppLog.logDebug("LocalDating", "doesn't match, scrolling to $firstUnseenIndex")
                swipeView.scrollToPosition(firstUnseenIndex)
            }
        }

        // Rewind is gated by the remote config flag "rewind_requires_subscription" unless the
        // application skips subscription checks; a successful purchase with code 17392 rewinds
        // directly in onAttach.
        root.findViewById<ImageView>(ViewIds.rewindButton).setOnClickListener {
            val shouldSkipSubscriptionCheck = application.shouldSkipSubscriptionCheck()
            if (!shouldSkipSubscriptionCheck && FirebaseRemoteConfig.getInstance()
                    .getBoolean("rewind_requires_subscription")) {
                context?.let { it.logAnalyticsEvent("reverse_action_offer_subscribe") }
                application.subscribe(
                    application.premiumSku,
                    17392
                )
            } else {
                context?.let { it.logAnalyticsEvent("reverse_action") }
                val currentOffer = currentOffer
                // A guide card on top is never rewound: the REVERSE_GUIDE card is answered NOPE,
                // its guide marked seen and the guides updated, and any other guide card makes the
                // button do nothing.
                if (currentOffer != null && currentOffer.offerCause == OfferCause.GUIDE.ordinal) {
                    if (currentOffer.offerId == MainActivity.Guide.REVERSE_GUIDE.name) {
                        currentOffer.response = SwipeChoice.NOPE.ordinal
                        runAction {
                            application.datingDao.updateOffer(currentOffer)
                        }
                        val activity = activity as MainActivity
                        application.markGuideSeen(MainActivity.Guide.REVERSE_GUIDE)
                        activity.updateGuide()
                    }
                } else if (stackLayoutManager.topPosition > 0) {
                    val previousItem = offerAdapter?.offers?.get(
                        stackLayoutManager.topPosition - 1
                    )

                    if (previousItem == null || previousItem.offerCause != OfferCause.GUIDE.ordinal
                    ) {
                        swipeView.rewind()
                    }
                }
            }
        }

        // The three action buttons throw the card through swipeCard, so onCardSwiped records the
        // choice exactly as it does for a drag.
        root.findViewById<ImageView>(ViewIds.nopeButton).setOnClickListener {
            AppLog.logDebug("LocalDating", "nope was clicked")
            swipeCard(
                Direction.Left
            )
        }

        root.findViewById<ImageView>(ViewIds.likeButton).setOnClickListener {
            AppLog.logDebug("LocalDating", "like was clicked")
            swipeCard(
                Direction.Right
            )
        }

        root.findViewById<FrameLayout>(ViewIds.superLikeButton).setOnClickListener {
            AppLog.logDebug("LocalDating", "extra was clicked")
            swipeCard(
                Direction.Top
            )
        }

        // Any userDetails change reruns the boost ticker, which restarts its one-second loop when
        // a boost has begun.
        application.userDetails.listen(viewLifecycleOwner) {
            boostProgressTicker.run()
        }

        // On a guide card only MESSAGE_GUIDE has an effect, and every guide card returns early;
        // otherwise owning item 3 queues ForceMatchWorker for the top offer and lacking it starts
        // the message purchase.
        root.findViewById<FrameLayout>(ViewIds.messageButton).setOnClickListener {
            val offer = this.currentOffer
            if (offer != null && offer.offerCause == OfferCause.GUIDE.ordinal) {
                if (offer.offerId == MainActivity.Guide.MESSAGE_GUIDE.name) {
                    // The guide card is answered NOPE and a Match built from its photos and
                    // description is inserted, so the message guide leaves a match behind.
                    offer.response = SwipeChoice.NOPE.ordinal
                    runAction {
                        application.datingDao.updateOffer(offer)
                    }
                    val match = Match(
                        MainActivity.Guide.MESSAGE_GUIDE.name,
                        getString(StringIds.instantMatch),
                        18,
                        offer.photoUri,
                        offer.photoUris,
                        offer.description,
                        0f,
                        OfferCause.GUIDE.ordinal,
                        Date(),
                        ViewState.NOT_SEEN.ordinal,
                        FetchType.OUT_OF_ORDER.ordinal
                    )
                    runAction {
                        offerDao.insertMatch(match)
                    }
                    val activity = activity as MainActivity
                    application.markGuideSeen(MainActivity.Guide.MESSAGE_GUIDE)
                    activity.updateGuide()
                    // Redraws the badges once, so the overlays reflect the inserted match without
                    // waiting for the item observer.
                    refreshGuideOverlays()
                }
                return@setOnClickListener
            }
            // The ownership check runs inside runAction, and the purchase is started through
            // runAfterCheck.
            runAction {
                if (application.hasItem(3)) {
                    context?.let { it.logAnalyticsEvent("message_action") }
                    currentOffer?.let { currentOffer ->
                        Log.d("LocalDating", "messaging $currentOffer")
                        ForceMatchWorker.enqueue(currentOffer.offerId)
                    }
                } else {
                    context?.let { it.logAnalyticsEvent("message_action_offer_subscription") }
                    runAfterCheck {
                        purchaseMessage()
                    }
                }
            }
        }

        return root
    }

    /**
     * Subscribes this fragment to dialog button and purchase result events; each handler branches
     * on the request code passed when the dialog or purchase was started.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)

        val application = context.applicationContext as BaseDatingApplication

        // Positive presses act on their codes: 17394 starts a boost and shows the boost dialog,
        // 17396 force-matches the top offer, 17398 subscribes, 17395 throws a super like; other
        // codes do nothing.
        application.dialogListeners.subscribe(this) { event ->
            if (event.type == BaseDatingApplication.DialogButton.POSITIVE) {
                when (event.requestCode) {
                    // start boost confirmed
                    17394 -> {
                        StartBoostWorker.enqueue()
                        showBoostDialog(application = application)
                    }
                    // message now confirmed
                    17396 -> {
                        currentOffer?.let { currentOffer ->
                            AppLog.logDebug(
                                "LocalDating",
                                "messaging $currentOffer"
                            )
                            ForceMatchWorker.enqueue(currentOffer.offerId)
                        }
                    }
                    // ad dismiss dialog
                    17398 -> {
                        application.subscribe(
                            application.premiumSku,
                            17398
                        )
                        requireContext().logAnalyticsEvent("ad_dismiss_subscribe")
                    }
                    // super like now confirmed
                    17395 -> {
                        swipeCard(
                            Direction.Top
                        )
                    }
                }
            } else if (event.type == BaseDatingApplication.DialogButton.NEGATIVE) {
                // A negative press on the boost dialog, code 17397, stores
                // "dont_show_boost_dialog" so showBoostDialog stays silent from then on.
                if (event.requestCode == 17397) {
                    application.preferences.edit().putBoolean("dont_show_boost_dialog", true)
                        .apply()
                }
            } else if (event.type == BaseDatingApplication.DialogButton.NEUTRAL) {
                // A neutral press on the ad dismiss dialog stores the flag that makes
                // MoreOffersAdClickListener subscribe without the dialog.
                if (event.requestCode == 17398) {
                    application.preferences.edit()
                        .putBoolean("dont_show_ad_dismiss_dialog", true).apply()
                }
            }
        }

        // On failure one fallback SKU is tried with the same request code and then cleared, so a
        // second failure reaches the onboarding branches; e.g. fallback set, purchase fails,
        // fallback bought, fails again, onboarding shows.
        application.purchaseResultEvents.subscribe(this) { result: PurchaseResult ->
            if (!result.success) {
                this.requireContext().logAnalyticsEvent("purchaseflow_fail")
                this.requireContext().logAnalyticsEvent("purchaseflow_fail_${result.requestCode}")
                val fallbackSku = application.fallbackSku
                if (fallbackSku != null) {
                    this.requireContext().logAnalyticsEvent("fallbacking")
                    this.requireContext().logAnalyticsEvent("fallbacking_${fallbackSku}")
                    application.purchase(fallbackSku, result.requestCode)
                    application.fallbackSku = null
                } else {
                    // With no fallback left, each known request code opens onboarding at its own
                    // position, and 13394 calls showSolneZo; codes not listed here are ignored.
                    when (result.requestCode) {
                        // message purchase
                        17393 -> {
                            (activity as MainActivity?)?.let { mainActivity ->
                                mainActivity.showOnboarding(
                                    2,
                                    2,
                                    false
                                )
                            }
                        }
                        // boost purchase
                        17391 -> {
                            (activity as MainActivity?)?.let { mainActivity ->
                                mainActivity.showOnboarding(
                                    2,
                                    1,
                                    false
                                )
                            }
                        }
                        // rewind subscription
                        17392 -> {
                            (activity as MainActivity?)?.let { mainActivity ->
                                mainActivity.showOnboarding(
                                    2,
                                    3,
                                    false
                                )
                            }
                        }
                        // super like purchase
                        17390 -> {
                            (activity as MainActivity?)?.let { mainActivity ->
                                mainActivity.showOnboarding(
                                    2,
                                    0,
                                    false
                                )
                            }
                        }
                        // more offers trial
                        17397 -> {
                            (activity as MainActivity?)?.let { mainActivity ->
                                mainActivity.showOnboarding(
                                    2,
                                    4,
                                    false
                                )
                            }
                        }
                        // subscription from the menu
                        5345 -> {
                            (activity as MainActivity?)?.let { mainActivity ->
                                mainActivity.showOnboarding(
                                    2,
                                    4,
                                    false
                                )
                            }
                        }
                        13394 -> {
                            (activity as MainActivity?)?.showSolneZo()
                        }
                    }
                }
            } else {
                this.requireContext().logAnalyticsEvent("purchaseflow_success")
                this.requireContext().logAnalyticsEvent("purchaseflow_success_${result.requestCode}")
                // On success, message, boost and super like purchases check item ownership in
                // runAction, then show either a confirmation dialog whose positive press is
                // handled above or the application's own fragment.
                when (result.requestCode) {
                    // message purchase
                    17393 -> {
                        runAction {
                            // Item 3 is checked for messages; without it the application's message
                            // fragment is shown, with it the 17396 confirmation.
                            val hasMessageItem = application.hasItem(3)
                            runAfterCheck {
                                if (!hasMessageItem) {
                                    (application.getMessageFragment()).showWithTarget(
                                        this
                                    )
                                } else {
                                    val confirmDialogTitle =
                                        getString(StringIds.messageNow)
                                    val confirmDialogMessage =
                                        getString(StringIds.wouldYouLikeToMessageNow)
                                    val yes = getString(StringIds.yes)
                                    val no = getString(StringIds.no)
                                    val fragment =
                                        ConfirmDialogFragment.create(
                                            BaseDialogFragment
                                                .ArgumentBuilder(
                                                    confirmDialogTitle,
                                                    confirmDialogMessage,
                                                    yes,
                                                    no,
                                                    null,
                                                    17396
                                                )
                                        )
                                    fragment.showWithTarget(this, 17396)
                                }
                            }
                        }
                    }
                    // boost purchase
                    17391 -> {
                        runAction {
                            // Item 2 is checked for boosts; with it the 17394 confirmation leads
                            // to StartBoostWorker and the boost dialog.
                            val hasBoostItem = application.hasItem(2)
                            runAfterCheck {
                                if (!hasBoostItem) {
                                    (application.getBoostFragment()).showWithTarget(this)
                                } else {
                                    val confirmDialogTitle = getString(StringIds.startBoostNow)
                                    val confirmDialogMessage = getString(StringIds.boostVisibilityExplanation)
                                    val yes = getString(StringIds.yes)
                                    val no = getString(StringIds.no)
                                    val boostFragment = ConfirmDialogFragment.create(
                                        BaseDialogFragment.ArgumentBuilder(
                                            confirmDialogTitle,
                                            confirmDialogMessage,
                                            yes,
                                            no,
                                            null,
                                            17394
                                        )
                                    )
                                    boostFragment.showWithTarget(this, 17394)
                                }
                            }
                        }
                    }
                    // rewind subscription
                    17392 -> {
                        // A successful rewind subscription rewinds the stack right away; with no
                        // view the call does nothing.
                        rootView?.findViewById<CardStackView>(ViewIds.cardStack)?.rewind()
                    }
                    // super like purchase
                    17390 -> {
                        runAction {
                            // Item 1 is checked for super likes; with it the 17395 confirmation
                            // leads to an upward swipe through swipeCard.
                            val hasSuperLike = application.hasItem(1)
                            runAfterCheck {
                                if (!hasSuperLike) {
                                    application.getGrabAttentionFragment().showWithTarget(this)
                                } else {
                                    val confirmDialogTitle = getString(StringIds.superLikeNow)
                                    val confirmDialogMessage = getString(StringIds.grabAttentionExplanation)
                                    val yes = getString(StringIds.yes)
                                    val no = getString(StringIds.no)
                                    val fragment =
                                        ConfirmDialogFragment.create(
                                            BaseDialogFragment.ArgumentBuilder(
                                                confirmDialogTitle,
                                                confirmDialogMessage,
                                                yes,
                                                no,
                                                null,
                                                17395
                                            )
                                        )
                                    fragment.showWithTarget(this, 17395)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Enables the options menu and restores the saved request ids; with no saved state the list
     * starts empty.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        pendingRequestIds = savedInstanceState?.getStringArray(
            "pending_request_ids"
        )?.toMutableList()
                ?: ArrayList()
    }

    /**
     * Inflates the menu, hides the subscribe item when subscription checks are skipped, and wires
     * the boost action view.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(LayoutIds.offerStackMenu, menu)

        val application = context?.applicationContext as BaseDatingApplication?
        if (application != null) {
            val item = menu.findItem(ViewIds.subscribeMenuItem)
            item?.run {
                isVisible = !application.shouldSkipSubscriptionCheck()
            }
        }
        val boost = menu.findItem(ViewIds.boostMenuItem)
        // The boost action runs inside runAction; on the BOOST_GUIDE card it answers the card
        // NOPE, marks the guide seen and shows a toast, and it then goes on to the ownership check
        // below.
        boost.actionView?.setOnClickListener {
            runAction {
                val application = activity?.applicationContext as BaseDatingApplication?
                application?.let {
                    val isGuide = currentOffer?.offerCause == OfferCause.GUIDE.ordinal
                    val isBoostGuide = currentOffer?.offerId == MainActivity.Guide.BOOST_GUIDE.name
                    if (isBoostGuide) {
                        currentOffer?.run {
                            response = SwipeChoice.NOPE.ordinal
                            application.datingDao.updateOffer(this)
                        }
                        application.markGuideSeen(MainActivity.Guide.BOOST_GUIDE)
                        runAfterCheck {
                            val activity = activity as MainActivity?
                            activity?.updateGuide()
                            context?.let {
                                Toast.makeText(it, "You're ready to match now, have fun!", Toast.LENGTH_LONG).show()
                            }
                        }
                    }
                    // Any other guide card stops here; the boost guide card continues, so owning
                    // item 2 also starts a real boost, while without it nothing is bought because
                    // isGuide is true.
                    if (isGuide && !isBoostGuide) return@let
                    if (application.hasItem(2)) {
                        context?.let { it.logAnalyticsEvent("boost_action") }
                        StartBoostWorker.enqueue()
                        runAfterCheck { showBoostDialog(application = it) }
                    } else if (!isGuide) {
                        context?.let { it.logAnalyticsEvent("boost_action_offer_subscription") }
                        runAfterCheck(PurchaseBoostAction(application))
                    }
                }
            }
        }

        // Guides are refreshed after every menu build, so guide views tied to menu items can
        // appear.
        val activity = activity as MainActivity?
        activity?.updateGuide()
    }

    /**
     * Returns true for every item handled here and passes any other item to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == ViewIds.deleteProfileMenuItem) {
            rootView?.context?.let { it.logAnalyticsEvent("delete_profile") }
            val activity = activity as MainActivity?
            activity?.commitFragment(MainActivity.CommitMethod.ADD,
                    DeleteProfileFragment(),
                    "delete-profile-tag",
                    "delete-profile-tag")
        } else if (item.itemId == ViewIds.editProfileMenuItem) {
            rootView?.context?.let { it.logAnalyticsEvent("edit_profile") }
            val activity = activity as MainActivity
            activity.showUpdateDetails()
        } else if (item.itemId == ViewIds.helpMenuItem) {
            rootView?.context?.let { it.logAnalyticsEvent("help") }
            val activity = activity as MainActivity
            activity.startActivity(DatingOnboardingActivity.newIntent(activity))
        } else if (item.itemId == ViewIds.subscribeMenuItem) {
            rootView?.context?.let { it.logAnalyticsEvent("subscribe") }
            // The subscription from the menu uses code 5345, and its failure opens the same
            // onboarding position as the more-offers trial.
            val application = activity?.application as BaseDatingApplication?
            application?.subscribe(application.premiumSku,
                    5345,
                    null, true)
        } else if (item.itemId == ViewIds.termsMenuItem) {
            rootView?.context?.let { it.logAnalyticsEvent("terms") }
            // The terms address is the termsUrl string formatted with legalUrlArgument and opened
            // with ACTION_VIEW; the privacy item below does the same with privacyUrl.
            rootView?.context?.let { context ->
                startActivity(Intent(
                        Intent.ACTION_VIEW, Uri.parse(context.getString(
                        StringIds.termsUrl,
                    context.getString(StringIds.legalUrlArgument)
                ))))
            }
        } else if (item.itemId == ViewIds.privacyMenuItem) {
            rootView?.context?.let { it.logAnalyticsEvent("privacy") }
            rootView?.context?.let { context ->
                startActivity(Intent(
                        Intent.ACTION_VIEW, Uri.parse(context.getString(
                        StringIds.privacyUrl,
                    context.getString(StringIds.legalUrlArgument)
                ))
                ))
            }
        } else if (item.itemId == ViewIds.report) {
            reportOffer()
        } else {
            return super.onOptionsItemSelected(item)
        }

        return true
    }

    /**
     * Marks GO_BACK_TO_OFFERS_GUIDE seen once SEND_MESSAGE_GUIDE has been seen, refreshes guides
     * and restarts the tickers, which end themselves when the fragment leaves the resumed state.
     */
    override fun onResume() {
        super.onResume()

        val application = context?.applicationContext as BaseDatingApplication?
        if (application?.hasSeenGuide(MainActivity.Guide.SEND_MESSAGE_GUIDE) == true) {
            if (!application.hasSeenGuide(MainActivity.Guide.GO_BACK_TO_OFFERS_GUIDE)) {
                application.markGuideSeen(MainActivity.Guide.GO_BACK_TO_OFFERS_GUIDE)
            }
        }
        val activity = activity as MainActivity?
        activity?.updateGuide()
        postTickers()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Stored under the same key that onCreate reads back.
        outState.putStringArray("pending_request_ids", pendingRequestIds.toTypedArray())
        super.onSaveInstanceState(outState)
    }

    fun getRootView(): View? {
        return rootView
    }

    /**
     * Guide ordinal 0 is always available; a later guide is available once seen, or else when the
     * last earlier guide whose dismissPredicate holds has been seen; if no earlier predicate
     * holds, it is not available.
     */
    fun availableGuides(): List<MainActivity.Guide> {
        val availableGuides = ArrayList<MainActivity.Guide>()
        MainActivity.Guide.values().forEach { guide ->
            Log.d("LocalDating", "ordinal: ${guide.ordinal} ")
            val available = if (guide.ordinal == 0) true else {
                val application = context?.applicationContext as BaseDatingApplication?
                if (application?.hasSeenGuide(guide) == true) true else {
                    // Only guides before this one are searched and the last match wins; e.g. for
                    // guide 3, if predicates hold for 0 and 1, availability follows whether guide
                    // 1 has been seen.
                    val prev = MainActivity.Guide.values().toList().subList(0, guide.ordinal).lastOrNull {
                        it.dismissPredicate.invoke(this)
                    }
                    if (prev != null) {
                        Log.d("LocalDating", "guide $guide previous available is $prev")
                        val application = context?.applicationContext as BaseDatingApplication?
                        application?.hasSeenGuide(prev) == true
                    } else {
                        false
                    }
                }
            }
            if (available) availableGuides.add(guide)
        }
        return availableGuides
    }

    /**
     * The guide argument is only logged; the result is true exactly when the top card is a guide
     * offer.
     */
    fun canShowGuide(guide: MainActivity.Guide): Boolean {
        AppLog.logDebug("LocalDating", "canShowGuide $guide")
        val currentOffer = this.currentOffer
        return currentOffer != null && currentOffer.offerCause == OfferCause.GUIDE.ordinal
    }

    /**
     * Loads all items inside runAction and redraws the window badges; a null result leaves the
     * badges unchanged.
     */
    fun refreshGuideOverlays() {
        runAction {
            val application =
                activity?.applicationContext as BaseDatingApplication?
            application?.let {
                val items = it.datingDao.getAllItems()
                items?.run {
                    val windowRoot = activity?.window?.decorView?.rootView
                    updateBadges(windowRoot as ViewGroup?, items)
                }
            }
        }
    }

    /**
     * The offer at the stack's top position, or null once the position reaches the list size or no
     * list is loaded; e.g. 5 offers and topPosition 5 gives null.
     */
    val currentOffer: Offer?
        get() {
            val topPosition = stackLayoutManager.topPosition
            val size = offerAdapter?.offers?.size ?: 0
            return if (size > topPosition) {
                offerAdapter?.offers?.get(topPosition)
            } else {
                null
            }
        }

    /**
     * Both tickers remove their own queued copies when they run, so calling this again before they
     * run still leaves one loop each.
     */
    private fun postTickers() {
        handler.post(newOffersCountdown)
        handler.post(profileViewersTicker)
    }

    /**
     * Sets a 200 ms accelerating animation in the given direction on the stack's layout manager,
     * then throws the top card; the library then reports it to onCardSwiped.
     */
    fun swipeCard(direction: Direction) {
        context?.let { it.logAnalyticsEvent("swipe") }
        val setting = SwipeAnimationSetting.Builder()
            .setDirection(direction)
            .setDuration(200)
            .setInterpolator(AccelerateInterpolator())
            .build()
        val swipeView = rootView?.findViewById<CardStackView?>(ViewIds.cardStack)
        // With no view or no card stack the swipe is skipped; the animation setting stays on the
        // layout manager for later swipes.
        swipeView?.let {
            (it.layoutManager as CardStackLayoutManager?)?.setSwipeAnimationSetting(setting)
            it.swipe()
        }
    }

    companion object {
        /**
         * Returns a fresh fragment; it takes no arguments, so all state comes from the application
         * and the database.
         */
        fun create(): OfferStackFragment {
            return OfferStackFragment()
        }
    }
}
