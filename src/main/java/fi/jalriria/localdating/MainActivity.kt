/*
 * Main screen of the dating app: it hosts one fragment container and, whenever refreshState runs,
 * picks the first ScreenState whose predicate holds, removes the fragments tagged for every other
 * state and adds the chosen state's fragment if it is missing. Firebase auth callbacks and
 * onActivityResult move loginState forward and enqueue a LoginWorker, and refreshState reads that
 * worker's outcome from the observed WorkInfo list. Fragment resumes, work changes, location-query
 * changes and new intents all lead back into refreshState, which also handles "action" intent
 * extras, the startup buy wall, the ad banner and throttled detail updates. A prompt card and a
 * step-by-step guide overlay sit above the fragments, and the guide's highlight follows a target
 * view on every layout pass.
 */
package fi.jalriria.localdating

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Point
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.PersistableBundle
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.google.firebase.auth.FirebaseAuth
import com.yuyakaido.android.cardstackview.Direction
import overlay.OverlayFragment
import resources.AttrIds
import resources.DrawableIds
import resources.DrawableRes
import resources.LayoutIds
import resources.StringIds
import resources.ViewIds
import app.dating.ui.SolneZoFragment
import app.dating.ui.EligibilityChecker
import app.dating.ui.ImageLoader
import app.dating.ui.LikersFragment
import app.dating.ui.Listener
import app.dating.ui.MatchesFragment
import app.dating.ui.PromptAction
import app.dating.ui.SendMessageFragment
import app.dating.ui.StateHolder
import app.dating.ui.ToolbarHost
import app.dating.ui.hideAnimation
import app.dating.ui.showAnimation
import app.dating.ui.combineAnimations
import app.dating.ui.loadUriOrDummy
import app.dating.ui.logAnalyticsEvent
import app.dating.ui.getPulseAnimation
import app.dating.ui.getShakeAnimation
import unnamed.runInBackground
import util.ForegroundChecks
import java.util.UUID
import kotlin.math.max

/**
 * loginState, loginUuid and shownSolneZo survive recreation through saveLoginState and the restore
 * in onCreate; the rest of the screen is rebuilt from observers and refreshState.
 */
class MainActivity : InstallAwareActivity() {

    /**
     * Assigned in onCreateOptionsMenu and null until the menu exists, so refreshState's visibility
     * update does nothing before the menu is built.
     */
    private var matchesItem: MenuItem? = null

    /**
     * Created with the no-argument constructor on the thread that builds the activity; here it
     * only carries the one-minute data poll.
     */
    val handler = Handler()
    /**
     * Each run enqueues a data load and posts itself again 60 s later, so loads repeat every
     * minute until the ON_DESTROY observer removes the callback.
     */
    private val pollRunnable = object : Runnable {
        override fun run() {
            // Removing any queued copy first leaves at most one pending run, even if schedulePoll
            // was called again in between.
            handler.removeCallbacks(this)
            (application as MainApplication?)?.enqueueDataLoad()
            schedulePoll()
        }
    }

    private var menu: Menu? = null

    /**
     * Latest list from the "loading_work_tag" observer, null until its first emission;
     * refreshState looks up the login worker here by loginUuid.
     */
    var workInfos: List<WorkInfo>? = null
    /**
     * Unfinished work that drives the refresh spinner. Work tagged "update" is preferred, so
     * refreshState can tell that a details update is already running.
     */
    var pendingWork: WorkInfo? = null

    /**
     * Pushed under the "matches-backstack" name, which popMatchesBackstack pops, together with the
     * likers, chat and send-message screens pushed under the same name.
     */
    private fun showMatchesFragment() {
        logAnalyticsEvent("show_matches")
        commitFragment(
            CommitMethod.REPLACE,
            MatchesFragment.create(),
            tag = "matches_fragment",
            backstackTag = "matches-backstack"
        )
    }

    /**
     * Two fixed slots of view ids for guide actions. showGuide fills slot i from guide.actions[i],
     * so a third action would never be displayed.
     */
    private val guideActionIds = listOf(
        ActionIds(
            ViewIds.guideFirstActionTitle,
            ViewIds.guideFirstActionArrow,
            ViewIds.guideFirstActionHighlight
        ),
        ActionIds(
            ViewIds.guideSecondActionTitle,
            ViewIds.guideSecondActionArrow,
            ViewIds.guideSecondActionHighlight
        )
    )

    /**
     * Base views plus all three ids of both action slots; hideGuide uses it so the action views
     * disappear along with the title, subtitle, background and skip box.
     */
    private fun allGuideViewIds() =
        baseGuideViewIds() + guideActionIds.flatMap { it.ids }

    private fun baseGuideViewIds() =
        listOf(
            ViewIds.guideBackground,
            ViewIds.guideTitle,
            ViewIds.guideSubtitle,
            ViewIds.skipGuide
        )

    /**
     * Only a visible details fragment counts here, so refreshState's details update is blocked
     * only while that screen is actually shown.
     */
    private fun isDetailsFragmentVisible(): Boolean {
        return supportFragmentManager.findFragmentByTag("update_details_fragment")?.isVisible == true
    }

    /**
     * Presence in the fragment manager is enough; a likers fragment that is added but not visible
     * still counts as shown.
     */
    private fun isLikersFragmentShown(): Boolean {
        return (supportFragmentManager.findFragmentByTag("likers_fragment") as LikersFragment?) != null
    }

    /**
     * True once the startup buy wall has been shown by this activity; saved as "shown_buy_wall"
     * and read back in onCreate.
     */
    private var shownSolneZo = false

    /**
     * Written only by refreshState and null before the first refresh; callers treat null as
     * NOT_REGISTERED.
     */
    var currentState: ScreenState? = null
        private set

    /**
     * The READY state's fragment uses the "main_fragment" tag, so this checks whether the offer
     * screen is on screen.
     */
    private fun isMainFragmentVisible(): Boolean {
        return supportFragmentManager.findFragmentByTag("main_fragment")?.isVisible == true
    }

    /**
     * Like isLikersFragmentShown, it checks presence rather than visibility, so a matches fragment
     * under another screen still counts.
     */
    private fun hasMatches(): Boolean {
        return (supportFragmentManager.findFragmentByTag("matches_fragment") as MatchesFragment?) != null
    }

    /**
     * The banner loads only when subscription checks are not skipped and the screen is READY or
     * later; in every other case the banner view is cleared. Called once ads report as
     * initialized.
     */
    private fun updateBanner() {
        (applicationContext as MainApplication?)?.run {
            val view = findViewById<FrameLayout>(ViewIds.bannerWrapper)
            if (!shouldSkipSubscriptionCheck() && currentState?.isAtLeast(ScreenState.READY) == true) {
                AppLog.logDebug("LocalDating", "initializingBanner show")
                loadBanner(view)
            } else {
                AppLog.logDebug("LocalDating", "initializingBanner destroy")
                clearView(view)
            }
        }
    }

    /**
     * Closing the prompt stores the current time here, and updatePrompt keeps the prompt hidden
     * until an hour after it.
     */
    private fun recordPromptShown() {
        (application as MainApplication).preferences.edit().putLong("last_prompt_at", System.currentTimeMillis()).apply()
    }

    /**
     * 1000L * 60 is 60 000 ms; the Long literal keeps the product in Long.
     */
    private fun schedulePoll() {
        handler.postDelayed(pollRunnable, 1000L * 60)
    }

    /**
     * All findViewById lookups come after setContentView; the observers and the saved-state
     * restore run before the layout exists.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (applicationContext as MainApplication).preferences
        AppLog.logDebug("LocalDating", "onCreate")

        // Polling starts only if the app is in the foreground at creation; after that pollRunnable
        // reschedules itself.
        if (ForegroundChecks.isInForeground(this)) {
            schedulePoll()
        }

        // On resume the screen state is recomputed; on destroy the pending poll is removed so the
        // handler stops running this activity's runnable.
        lifecycle.addObserver(object : LifecycleObserver {

            @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
            fun resume() {
                refreshState()
            }

            @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
            fun pause() {
            }

            @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
            fun destroy() {
                handler.removeCallbacks(pollRunnable)
            }
        })

        AppLog.logDebug("LocalDating", "onCreate ${intent.getStringExtra("action")}")

        // With no saved state, getBoolean, getSerializable and getInt give false, null and 0, so
        // loginState starts as values()[0], NOT_AUTHENTICATED. The stored value is an ordinal, so
        // reordering LoginState changes what a restore yields.
        shownSolneZo = savedInstanceState?.getBoolean("shown_buy_wall", false) ?: false
        loginUuid = savedInstanceState?.getSerializable("login_uuid") as UUID?
        loginState = LoginState.values()[savedInstanceState?.getInt("login_state") ?: 0]

        AppLog.logDebug("LocalDating", "restored login state $loginState")

        // Local reference with the app's own type, used by the lambdas registered below.
        val application = application as MainApplication

        // The fragment callbacks are registered only between ON_RESUME and ON_PAUSE, so fragment
        // events that happen while the activity is paused trigger no toolbar, state or guide
        // updates.
        lifecycle.addObserver(object : LifecycleObserver {

            private val fragmentCallbacks = object : FragmentManager.FragmentLifecycleCallbacks() {

                override fun onFragmentAttached(fm: FragmentManager, f: Fragment, context: Context) {
                    super.onFragmentAttached(fm, f, context)
                    AppLog.logDebug("LocalDating", "fragment with tag ${f.tag}, id ${f.id} and class ${f.javaClass} attached")
                }
                override fun onFragmentCreated(fm: FragmentManager, f: Fragment, savedInstanceState: Bundle?) {
                    super.onFragmentCreated(fm, f, savedInstanceState)
                    AppLog.logDebug("LocalDating", "fragment with tag ${f.tag}, id ${f.id} and class ${f.javaClass} created")
                }

                override fun onFragmentDestroyed(fm: FragmentManager, f: Fragment) {
                    super.onFragmentDestroyed(fm, f)
                    AppLog.logDebug("LocalDating", "fragment with tag ${f.tag}, id ${f.id} and class ${f.javaClass} destroyed")
                }

                override fun onFragmentDetached(fm: FragmentManager, f: Fragment) {
                    super.onFragmentDetached(fm, f)
                    AppLog.logDebug("LocalDating", "fragment with tag ${f.tag}, id ${f.id} and class ${f.javaClass} detached")
                }

                override fun onFragmentPaused(fm: FragmentManager, f: Fragment) {
                    super.onFragmentResumed(fm, f)
                    AppLog.logDebug("LocalDating", "fragment with tag ${f.tag}, id ${f.id} and class ${f.javaClass} paused")
                }

                // Each fragment resume reconfigures the toolbar for that fragment, recomputes the
                // screen state and re-evaluates the guide, whose predicates look at the top
                // fragment.
                override fun onFragmentResumed(fm: FragmentManager, f: Fragment) {
                    super.onFragmentResumed(fm, f)
                    AppLog.logDebug("LocalDating", "fragment with tag ${f.tag}, id ${f.id} and class ${f.javaClass} resumed")
                    for (it in fm.fragments) {
                        AppLog.logDebug("LocalDating", "fragment ${it.tag}, id ${it.id} and class ${it.javaClass}")
                    }
                    configureToolbar(f)
                    refreshState()
                    updateGuide()
                }

                override fun onFragmentViewCreated(fm: FragmentManager, f: Fragment, v: View, savedInstanceState: Bundle?) {
                    super.onFragmentViewCreated(fm, f, v, savedInstanceState)
                    AppLog.logDebug("LocalDating", "fragment with tag ${f.tag}, id ${f.id} and class ${f.javaClass} view created")
                }
            }

            @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
            fun pause() {
                supportFragmentManager.unregisterFragmentLifecycleCallbacks(fragmentCallbacks)
            }

            @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
            fun resume() {
                // The false argument means non-recursive: fragments nested inside child fragment
                // managers are not reported.
                supportFragmentManager.registerFragmentLifecycleCallbacks(fragmentCallbacks, false)
            }
        });

        setContentView(LayoutIds.main)


        val swipeRefreshLayout = findViewById<SwipeRefreshLayout>(ViewIds.swipeRefresh)
        // Returning true tells SwipeRefreshLayout that the child can still scroll up, which blocks
        // the pull gesture. Pull-to-refresh therefore works only in states before READY, such as
        // registration or location screens.
        swipeRefreshLayout.setOnChildScrollUpCallback { parent, child ->
            (currentState ?: ScreenState.NOT_REGISTERED).isAtLeast(ScreenState.READY)
        }

        // Any change of the box, checking or unchecking, marks every guide as seen. In the
        // background, guide-caused offers still answered NONE become NOPE. Back on the UI thread,
        // updateGuide then finds no unseen guide and hides the overlay.
        findViewById<CheckBox>(ViewIds.skipGuide).setOnCheckedChangeListener { view, bool ->
            AppLog.logDebug("LocalDating", "hide guide button pressed")
            for (guide in Guide.values()) {
                AppLog.logDebug("LocalDating", "marking guide seen $guide")
                application.markGuideSeen(guide)
            }
            runInBackground {
                // Reads every offer and filters in memory by the stored cause ordinal; this DAO
                // work runs inside runInBackground, off the main thread.
                application.datingDao.getAllOffers().filter { it.offerCause == OfferCause.GUIDE.ordinal }.forEach {
                    if (it.response == SwipeChoice.NONE.ordinal) {
                        it.response = SwipeChoice.NOPE.ordinal
                        application.datingDao.updateOffer(it)
                    }
                }
                runOnUiThread {
                    updateGuide()
                }
            }
        }

        // First evaluation. currentState is still null, which counts as NOT_REGISTERED, so ready
        // is false and the prompt stays hidden.
        updatePrompt()


        WorkManager.getInstance()
            .getWorkInfosByTagLiveData("loading_work_tag")
            .observe(this) { workInfos ->
                this.workInfos = workInfos
                // Example: for [login running, update enqueued] the update work is chosen; for
                // [login succeeded] both searches fail, pendingWork becomes null and the spinner
                // stops.
                pendingWork =
                    workInfos.firstOrNull { it.tags.contains("update") && !it.state.isFinished }
                        ?: workInfos.firstOrNull { !it.state.isFinished }
                AppLog.logDebug("LocalDating", "work data changed $pendingWork")
                updateRefreshing()
                refreshState()
            }

        // Location queries also drive the spinner and can change which ScreenState applies, so
        // both are recomputed.
        application.locationQueryState.observe(this) {
            AppLog.logDebug("LocalDating", "querying location state changed to $it")
            updateRefreshing()
            refreshState()
        }

        // 7190 is the request code that onActivityResult matches; when the user accepts the
        // resolution, location settings are requested again.
        application.locationErrorListeners.subscribe(this) { exception ->
            exception?.startResolutionForResult(this, 7190)
        }

        val datingDao = application.datingDao
        // MatchesObserver receives both the activity and the DAO, so it can act on the screen and
        // the database when matches change.
        datingDao.observeMatches().observe(this, MatchesObserver(this, datingDao))

        val swipeRefresh = findViewById<SwipeRefreshLayout>(ViewIds.swipeRefresh)
        // A manual pull hands control to RefreshCallback together with the application; the
        // spinner itself is then driven by updateRefreshing.
        swipeRefresh.setOnRefreshListener(
            RefreshCallback(
                swipeRefresh,
                application
            )
        )

        val toolbar = findViewById<Toolbar>(ViewIds.toolbar)
        // The toolbar's logo ImageView (but not its ImageButton) and its title TextView get the
        // same click handler; other children are only logged.
        for (i in 0 until toolbar.childCount) {
            val view = toolbar.getChildAt(i)
            when {
                // If the top fragment is a ToolbarHost, its hideToolbar runs. Otherwise the safe
                // cast yields null and the elvis falls through to showUpdateDetails, which toggles
                // the details screen.
                view is ImageView && view !is ImageButton -> view.setOnClickListener {
                    (supportFragmentManager.fragments.lastOrNull() as? ToolbarHost)?.hideToolbar()
                        ?: showUpdateDetails()
                }
                view is TextView -> {
                    view.setOnClickListener {
                        (supportFragmentManager.fragments.lastOrNull() as? ToolbarHost)?.hideToolbar()
                            ?: showUpdateDetails()
                    }
                }
                else -> {
                    AppLog.logDebug("LocalDating", "${view.javaClass}")
                }
            }
        }

        setSupportActionBar(toolbar)

        // Runs on every Firebase auth change while the activity is started. Signed out and not
        // already authenticating: the app session is cleared, loginState becomes AUTHENTICATING
        // and onboarding opens for result 17390. Signed in while still at or before
        // AUTHENTICATING: a LoginWorker is enqueued and its id kept.
        listenForAuth({ auth ->
            val shouldLogin = auth.currentUser != null
            val notAuthenticating = loginState != LoginState.AUTHENTICATING

            if (notAuthenticating && !shouldLogin) {
                application.logout()
                loginState = LoginState.AUTHENTICATING
                AppLog.logDebug("LocalDating", "not logged in, opening authui")
                // Below API 17 no onboarding starts, yet loginState is still set to
                // AUTHENTICATING.
                if (Build.VERSION.SDK_INT >= 17) {
                    logAnalyticsEvent("onboard_show")
                    startActivityForResult(
                        DatingOnboardingActivity.newIntent(
                            this,
                            1,
                            0,
                            true
                        ), 17390
                    )
                }
                refreshState()
            } else if (loginState.hasReached(LoginState.AUTHENTICATING) && shouldLogin) {
                AppLog.logDebug("LocalDating", "authenticated, submitted loginWorker")
                loginState = LoginState.LOGGING_IN
                loginUuid = LoginWorker.enqueue()
            }
        })
        // Immediate load at creation; pollRunnable repeats it every minute afterwards.
        application.enqueueDataLoad()

        // When user details change, the toolbar is rebuilt for the top fragment, but only if that
        // fragment is resumed; otherwise return@listen leaves it alone.
        application.userDetails.listen(this) {
            (supportFragmentManager.fragments.lastOrNull()?.takeIf { it.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) }
                ?: return@listen).also {
                configureToolbar(it)
            }
        }
    }

    /**
     * Time of the last spinner on/off change, used only by the diagnostics in updateRefreshing.
     */
    private var lastRefreshChangeAt: Long? = null

    /**
     * The spinner shows while unfinished work exists or a location query runs, unless a visible
     * OverlayFragment is on screen. The timing branches below only log.
     */
    fun updateRefreshing() {
        val application = application as MainApplication

        val queryingLocation = application.locationQueryState.value == true

        val newState = (pendingWork != null || queryingLocation) && supportFragmentManager.fragments.find { it.isVisible && it is OverlayFragment } == null

        val swipeRefreshLayout = findViewById<SwipeRefreshLayout>(ViewIds.swipeRefresh)

        val now = System.currentTimeMillis()

        // Before the first change this is now minus Long.MAX_VALUE, a large negative number, so
        // the stall branch cannot fire until a change has been recorded.
        val diff = now - (lastRefreshChangeAt ?: Long.MAX_VALUE)

        if (swipeRefreshLayout.isRefreshing != newState) {
            AppLog.logDebug("LocalDating", "refreshing changed")
            lastRefreshChangeAt = System.currentTimeMillis()
        } else if (diff > 1000 && newState) {
            // stalling
            AppLog.logDebug("LocalDating", "stall")
        } else {
            AppLog.logDebug("LocalDating", "$diff time passed")
        }
        swipeRefreshLayout.isRefreshing = newState
        AppLog.logDebug("LocalDating", "updating isRefreshing pendingWork: $newState $pendingWork, queryingLocation: $queryingLocation")
    }

    /**
     * Pushed under "matches-backstack", so popMatchesBackstack also closes the composer.
     */
    fun showSendMessage(matchId: String, text: String, imageUri: String) {
        commitFragment(
            CommitMethod.REPLACE,
            SendMessageFragment.newInstance(matchId, text, imageUri),
            tag = "image_composer_tag",
            backstackTag = "matches-backstack"
        )
    }

    /**
     * forceState, when given, overrides the computed visibility; showUpdateDetails passes false to
     * hide the card. Otherwise the card shows only with the main fragment visible, the state at
     * READY, an applicable PromptStep and more than an hour since the last close.
     */
    fun updatePrompt(forceState: Boolean? = null) {
        AppLog.logDebug("LocalDating", "updatePrompt")
        val promptContainer = findViewById<LinearLayout>(ViewIds.promptContainer)

        // The first applicable prompt step, or null when none applies; its icon, texts and buttons
        // fill the card below.
        val hasPromptAction = PromptStep.findFirstApplicable(this)

        val hasMainFragment = isMainFragmentVisible()

        val ready = (currentState ?: ScreenState.NOT_REGISTERED).isAtLeast(ScreenState.READY)

        val promptExists = hasPromptAction != null

        // Despite the name, this is true when more than 3 600 000 ms have passed since the last
        // close; with nothing stored, the default 0 makes it true. Example: closed 20 minutes ago
        // gives 1 200 000, which is not greater, so the card stays hidden.
        val recentlyShown = System.currentTimeMillis() - (application as MainApplication).preferences.getLong(
            "last_prompt_at",
            0
        ) > 1000 * 60 * 60 // 1 hour

        val promptVisible = forceState ?: (hasMainFragment && ready && promptExists && recentlyShown)

        AppLog.logDebug("LocalDating", "forceState: $forceState, hasMainFragment: $hasMainFragment, ready: $ready, promptExists: $promptExists, recentlyShown: $recentlyShown, promptVisible: $promptVisible")

        promptContainer.visibility = if (promptVisible) View.VISIBLE else View.GONE
        // When forceState is true but no step applies, the container shows with whatever content
        // it last held.
        if (hasPromptAction != null && promptVisible) {
            val icon = findViewById<ImageView>(ViewIds.promptIcon)
            icon?.setImageResource(hasPromptAction.iconRes)
            val title = findViewById<TextView>(ViewIds.promptTitle)
            title?.text = hasPromptAction.title(this)
            val text = findViewById<TextView>(ViewIds.promptMessage)
            text?.text = hasPromptAction.message(this)
            // Only the first two buttons of the step are used; a missing one maps to null, and
            // bindGuideButton hides that button.
            val buttons = mapOf(
                ViewIds.promptFirstButton to hasPromptAction.buttons.getOrNull(0),
                ViewIds.promptSecondButton to hasPromptAction.buttons.getOrNull(1)
            )

            for ((id, action) in buttons) {
                bindGuideButton(id, action)
            }

            val close = findViewById<View>(ViewIds.promptClose)
            // Closing stores the time and re-runs the check, which hides the card for the next
            // hour.
            close?.setOnClickListener {
                recordPromptShown()
                updatePrompt()
            }
        }
    }

    /**
     * Despite the name, this binds the prompt card's buttons. A null action hides the button;
     * otherwise the label and the click action come from the PromptAction.
     */
    fun bindGuideButton(id: Int, action: PromptAction?) {
        findViewById<Button>(id)?.let { button ->
            button.visibility = if (action != null) View.VISIBLE else View.GONE
            action?.let { promptAction ->
                button.text = promptAction.actionLabel(this)
                button.setOnClickListener {
                    promptAction.action(this)
                }
            }
        }
    }

    override fun onBackPressed() {
        // An open guide takes the back press first, and hiding it consumes the press.
        if (guide != null) {
            hideGuide()
            return
        }
        AppLog.logDebug("LocalDating", "backPressed")
        // Fragments are checked from the last list entry to the first; the first
        // EligibilityChecker whose isEligible() returns true consumes the press, and only when
        // none does is the default back handling used.
        for (i in supportFragmentManager.fragments.size - 1 downTo 0) {
            val fragment = supportFragmentManager.fragments[i]
            AppLog.logDebug("LocalDating", "handling $i th fragment ${fragment.tag} ${fragment.javaClass}")
            if (fragment is EligibilityChecker && fragment.isEligible()) {
                AppLog.logDebug("LocalDating", "is backPressListener and handled back press")
                return
            }
        }
        AppLog.logDebug("LocalDating", "default handling of back press")
        super.onBackPressed()
    }

    /**
     * Progress of the sign-in flow. It is moved by the auth listener, refreshState and
     * onActivityResult, and saved as an ordinal in saveLoginState.
     */
    var loginState = LoginState.NOT_AUTHENTICATED
    /**
     * Id of the enqueued LoginWorker; refreshState matches it against workInfos to see whether the
     * login work has finished.
     */
    var loginUuid: UUID? = null

    /**
     * The listener is attached to the given lifecycle: added to FirebaseAuth on ON_START and
     * removed on ON_STOP, so callbacks arrive only while the activity is started.
     */
    fun listenForAuth(
        listener: (firebaseAuth: FirebaseAuth) -> Unit,
        lifecycle: Lifecycle = getLifecycle()
    ) {
        lifecycle.addObserver(object : LifecycleObserver {
            private val authStateListener = FirebaseAuth.AuthStateListener { listener(it) }

            @OnLifecycleEvent(Lifecycle.Event.ON_START)
            fun start() {
                FirebaseAuth.getInstance().addAuthStateListener(authStateListener)
            }
            @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
            fun stop() {
                FirebaseAuth.getInstance().removeAuthStateListener(authStateListener)
            }
        })
    }

    /**
     * Loads only when the activity is resumed; otherwise it just logs, and the next fragment
     * resume calls configureToolbar, and so this method, again. profileImages is read only for the
     * log line.
     */
    fun loadAvatar(avatarUri: String?) {
        val application = applicationContext as MainApplication
        val profileImages = application.userDetails.getCandidates("profile_images_candidates")
        AppLog.logDebug("LocalDating", "loadAvatar $avatarUri profileImages $profileImages")
        if (!lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            AppLog.logDebug("LocalDating", "loadAvatar not resumed")
        } else {

            val size = resources.getDimensionPixelSize(DrawableIds.avatarSize)

            // With no avatarUri, it falls back to the app's primary photo URL through
            // loadUriOrDummy.
            val request = with(ImageLoader.with(this)) {
                if (avatarUri != null) {
                    load(avatarUri)
                } else {
                    val app = this@MainActivity.application as MainApplication
                    loadUriOrDummy(app.primaryPhotoUrl)
                }
            }

            // The image is circle-cropped into a square target of avatarSize pixels and then
            // becomes the toolbar logo.
            request
            .placeholder(DrawableRes.placeholder)
            .circleCrop()
            .into(object : SimpleTarget<Drawable>(size, size) {
                override fun onResourceReady(
                    resource: Drawable,
                    transition: Transition<in Drawable>?
                ) {
                    AppLog.logDebug("LocalDating", "loadAvatar resourceReady")
                    // The toolbar logo is set through runOnUiThread, so the view is only touched
                    // on the main thread.
                    runOnUiThread {
                        findViewById<Toolbar>(ViewIds.toolbar).logo = resource
                    }
                }

                override fun onLoadFailed(errorDrawable: Drawable?) {
                    super.onLoadFailed(errorDrawable)
                    AppLog.logDebug("LocalDating", "loadAvatar loadFailed")
                }
            })
        }
    }

    /**
     * States are tried in declaration order, so that order is the priority: the first state whose
     * predicate holds wins. first() throws NoSuchElementException if no predicate holds.
     */
    fun findCurrentState(): ScreenState {
        return ScreenState.values().first { it.predicate(this) }
    }

    /**
     * Central re-evaluation, run on resume, fragment resume, work or location changes and new
     * intents. It settles loginState, picks the screen state, swaps fragments, then handles intent
     * actions, location refresh, the buy wall, the banner and details updates.
     */
    private fun refreshState() {
        AppLog.logDebug("LocalDating", "updating state")
        val application = application as MainApplication

        application.userDetails.dumpPreferences()

        // While logging in: if an access token exists, login succeeded. If there is no token but
        // the worker with loginUuid has finished, the result is LOGIN_NO_PROFILE. While the worker
        // still runs, the state stays LOGGING_IN.
        if (loginState == LoginState.LOGGING_IN) {
            if (application.userDetails.hasKey("access_token")) {
                loginState = LoginState.LOGIN_SUCCEEDED
            } else if (loginState == LoginState.LOGGING_IN) {
                val work = workInfos?.find { it.id == loginUuid }
                if (work?.state?.isFinished == true) {
                    loginState = LoginState.LOGIN_NO_PROFILE
                    AppLog.logDebug("login", "loginState set to LOGIN_NO_PROFILE, as loginWorker has finished but without accesstoken..")
                }
            }
        }

        var state = findCurrentState()
        // Stored before updatePrompt, which reads currentState to decide whether the card may
        // show.
        currentState = state

        updatePrompt()


        AppLog.logDebug("LocalDating", "currentState is $state ${FirebaseAuth.getInstance().currentUser == null} ${hasWorkWithTag("login")} ${!application.userDetails.hasKey(
            "access_token")}")
        // Exactly one state's fragment is kept: fragments tagged for other states are removed, and
        // the current state's fragment is added with REPLACE only if its tag is not found, so
        // repeated refreshes do not recreate it.
        for (possibleState in ScreenState.values()) {

            val existingFragment = supportFragmentManager.findFragmentByTag(possibleState.fragmentTag)
            if (possibleState != state) {
                AppLog.logDebug("LocalDating", "is not in $possibleState state")
                existingFragment?.let {
                    AppLog.logDebug("LocalDating", "had fragment with tag ${it.tag}, removing it")
                    removeFragment(it)
                }
            } else if (existingFragment == null) {
                AppLog.logDebug("LocalDating", "$possibleState doesn't exist with tag ${possibleState.fragmentTag}, adding it")
                commitFragment(CommitMethod.REPLACE, possibleState.fragmentFactory(this), tag = possibleState.fragmentTag)
                // The analytics event fires only when the state's fragment is newly added, not on
                // every refresh.
                applicationContext.logAnalyticsEvent("displaying_state_" + possibleState.name)
            } else {
                AppLog.logDebug("LocalDating", "$possibleState exists with tag ${possibleState.fragmentTag}, no need to add")
            }
        }

        // Both READY and a resumed activity are required. An action extra that arrives earlier
        // stays in the intent until a later refresh meets both conditions.
        val ready = state.isAtLeast(ScreenState.READY) &&
                lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)

        matchesItem?.isVisible = ready

        if (ready && intent.hasExtra("action")) {
            val action = intent.getStringExtra("action")
            AppLog.logDebug("LocalDating", "there's action $action")
            when (action) {
                "show_likers" -> {
                    AppLog.logDebug("LocalDating", "should show likers, showing matches w/ sub or likers if subbed")
                    val instance = this
                    if (!instance.hasMatches()) {
                        AppLog.logDebug("LocalDating", "no matches, showing them")
                        instance.showMatchesFragment()
                    } else {
                        AppLog.logDebug("LocalDating", "has matches, no need to show!")
                    }
                    // Without skipping the subscription check, a purchase flow starts with request
                    // code 27390 instead of opening likers; the matches screen is still ensured
                    // first.
                    if (!application.shouldSkipSubscriptionCheck()) {
                        application.subscribe(application.premiumSku, 27390)
                    } else if (!instance.isLikersFragmentShown()) {
                        instance.showLikersFragment()
                    }
                }
                "show_offers" -> {
                    AppLog.logDebug("LocalDating", "should show offers, therefore hiding matches")
                    // Popping the matches stack returns to the offer stack underneath.
                    popMatchesBackstack()
                }
                "match" -> {
                    val matchId = intent.getStringExtra("match_id")
                    if (matchId != null) {
                        AppLog.logDebug("LocalDating", "requested opening of match id $matchId, opening it.")
                        openConversation(matchId)
                        // match_id and then action are removed after handling, so later refreshes
                        // (one per fragment resume) do not reopen the same screen.
                        intent.removeExtra("match_id")
                    }
                }
            }
            intent.removeExtra("action")
        } else if (intent.hasExtra("action")) {
            AppLog.logDebug("LocalDating", "has action, but is not ready")
        }

        // Requests a location refresh only at NO_LOCATION or later, with fine-location permission,
        // and more than 30 000 ms after the last recorded request.
        if (state.isAtLeast(ScreenState.NO_LOCATION) && hasLocationPermission() && System.currentTimeMillis() - application.userDetails.getLong("last_location_update_request") > 1000 * 30) {
            AppLog.logDebug("LocalDating", "has location permissions, requesting an update")
            application.requestLocationSettings()
        }



        (applicationContext as MainApplication?)?.let {
            // The startup buy wall is shown once per activity instance; shownSolneZo is saved and
            // restored so rotation does not show it again.
            if (state.isAtLeast(ScreenState.READY)
                && !shownSolneZo
                && lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
                && !it.shouldSkipSubscriptionCheck()
                && it.shouldShowSolnezoOnStartup) {
                // Setting the flag before showing matters: showing the buy wall resumes a new
                // fragment, which calls refreshState again, and the flag stops a second show.
                shownSolneZo = true
                showSolneZo()
            }
        }

        (applicationContext as MainApplication?)?.let {
            // If ads are not initialized yet, a listener calls updateBanner once the ads listeners
            // report true.
            if (it.adsInitialized) {
                AppLog.logDebug("LocalDating", "mobile ads already initialized - initing banner")
                updateBanner()
            } else {
                AppLog.logDebug("LocalDating", "mobile ads nto yet init, waiting for change")
                it.adsListeners.subscribe(this) {
                    AppLog.logDebug("LocalDating", "mobile ads initialized $it")
                    if (it) {
                        updateBanner()
                    }
                }
            }
        }

        val settingsChanged = application.userDetails.getBoolean("user_settings_changed")
        val noDetailsFragment = !isDetailsFragmentVisible()
        // True unless the pending work carries the "update" tag, so a details update is not
        // enqueued while one is already running.
        val notUpadatingDetails = pendingWork?.tags?.contains("update") != true

        // prevent flood of enqueuing
        val recentlyEnqueued = System.currentTimeMillis() - (lastDetailsEnqueuedAt ?: 0) > 1000 * 5

        AppLog.logDebug("LocalDating", "update details: recentlyEnqueued: $recentlyEnqueued, settingsChanged: $settingsChanged, noDetailsFragment: $noDetailsFragment, notUpdatingDetails: $notUpadatingDetails")

        // Example: settings change on the main screen at t = 0, so work is enqueued and
        // lastDetailsEnqueuedAt is 0. A refresh at t = 3 s is skipped because 3 000 ≤ 5 000, even
        // if the work observer has not yet reported the update.
        if (state.isAtLeast(ScreenState.READY)
            && recentlyEnqueued
            && settingsChanged
            && noDetailsFragment
            && notUpadatingDetails) {
            lastDetailsEnqueuedAt = System.currentTimeMillis()
            AppLog.logDebug("LocalDating", "update details: something changed, not in details fragment.. Updating")
            UpdateDetailsWorker.enqueue()
        }

    }

    /**
     * Null until the first enqueue; it then counts as 0, so the first check always passes the
     * five-second throttle.
     */
    private var lastDetailsEnqueuedAt: Long? = null

    /**
     * Fine location is the only permission checked; both a null and an empty missing-list count as
     * granted.
     */
    fun hasLocationPermission(): Boolean {
        return findMissingPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)).isNullOrEmpty()
    }

    /**
     * Finished work never counts, so a finished login worker makes this false.
     */
    fun hasWorkWithTag(tag: String): Boolean {
        // the list only contains work tagged "loading_work_tag"
        return workInfos?.any { it.tags.contains(tag) && !it.state.isFinished } == true
    }

    /**
     * The matches screen is put underneath first if absent, and the chat is pushed on the same
     * back stack name, so one popMatchesBackstack closes both. Each match gets its own tag,
     * "CONVERSATION_" plus its id.
     */
    fun openConversation(matchId: String) {
        logAnalyticsEvent("show_conversation")
        AppLog.logDebug("LocalDating", "opening conversation for match $matchId")
        if (!hasMatches()) {
            AppLog.logDebug("LocalDating", "doesn't have matches open, opening..")
            showMatchesFragment()
        }

        AppLog.logDebug("LocalDating", "displaying conversation fragment for match $matchId")
        commitFragment(
            CommitMethod.REPLACE,
            ChatFragment.newInstance(matchId),
            "CONVERSATION_%s".format(matchId),
            backstackTag = "matches-backstack"
        )
    }

    /**
     * Commits straight away with commit(), without the resume check and deferral that
     * commitFragment uses.
     */
    fun removeFragment(fragment: Fragment) {
        AppLog.logDebug("LocalDating", "removing fragment ${fragment.tag} ${fragment.javaClass}")
        supportFragmentManager.beginTransaction().remove(fragment).commit()
    }

    /**
     * All screens go through here into one container, with the theme's enter, exit and pop
     * animations. A backstackTag makes the change undoable by back or by popBackStack with that
     * name.
     */
    fun commitFragment(
        commitMethod: CommitMethod,
        fragment: Fragment,
        tag: String,
        backstackTag: String? = null,
        force: Boolean = false
    ) {
        AppLog.logDebug("LocalDating", "commmitFragment $tag $backstackTag")
        val transaction = supportFragmentManager.beginTransaction()
            .setCustomAnimations(
                AttrIds.enterAnim,
                AttrIds.exitAnim,
                AttrIds.popEnterAnim,
                AttrIds.popExitAnim
            )

        when (commitMethod) {
            CommitMethod.ADD -> {
                transaction.add(ViewIds.fragmentContainer, fragment, tag)
            }
            CommitMethod.REPLACE -> {
                transaction.replace(ViewIds.fragmentContainer, fragment, tag)
            }
        }

        backstackTag?.let { transaction.addToBackStack(it) }
        // When resumed, force selects commit(), which throws IllegalStateException after state is
        // saved, and otherwise commitAllowingStateLoss. When not resumed, the transaction is
        // handed to CommitFragmentObserver along with the flag.
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            if (force) {
                transaction.commit()
            } else {
                transaction.commitAllowingStateLoss()
            }
        } else {
            lifecycle.addObserver(CommitFragmentObserver(transaction, this, force))
        }
    }

    fun showLikersFragment() {
        logAnalyticsEvent("show_likers")
        commitFragment(
            CommitMethod.REPLACE,
            LikersFragment.create(),
            "likers_fragment",
            backstackTag = "matches-backstack"
        )
    }

    /**
     * The buy wall uses its own back stack name, so popMatchesBackstack does not remove it.
     */
    fun showSolneZo() {
        logAnalyticsEvent("show_solnezo")
        commitFragment(
            CommitMethod.REPLACE,
            SolneZoFragment.create(),
            "buy-wall-fragment",
            backstackTag = "buy-wall-backstack"
        )
    }

    /**
     * A ToolbarHost fragment supplies the title (falling back to the default string), the toolbar
     * visibility, the avatar and the banner visibility. Any other fragment gets the default title,
     * a visible toolbar and banner, and the fallback avatar.
     */
    fun configureToolbar(f: Fragment) {
        val details = (f as? ToolbarHost)?.getDetails()
        val adBanner = findViewById<FrameLayout>(ViewIds.bannerWrapper)
        if (details != null) {
            AppLog.logDebug("LocalDating", "toolbar ${f.javaClass.name} is dataprovider")
            AppLog.logDebug("LocalDating", "toolbar current details $details")
            findViewById<Toolbar>(ViewIds.toolbar).apply {
                title = details.title ?: getString(StringIds.defaultToolbarTitle)
                visibility = if (details.isVisible) View.VISIBLE else View.GONE
                AppLog.logDebug("LocalDating", "toolbar updated to ${details.isVisible}")

                loadAvatar(details.avatarUri)
                adBanner?.visibility = if (details.isAds) View.VISIBLE else View.GONE
            }
        } else {
            AppLog.logDebug("LocalDating", "toolbar $f is not dataprovider")
            findViewById<Toolbar>(ViewIds.toolbar).apply {
                title = getString(StringIds.defaultToolbarTitle)
                visibility = View.VISIBLE
                loadAvatar(null)
                adBanner?.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Onboarding uses the same string as both tag and back stack name, so back removes it.
     */
    fun showOnboarding(appId: Int, bgId: Int, booster: Boolean) {
        commitFragment(
            CommitMethod.REPLACE,
            OnboardingFragment.newInstance(appId, bgId, booster),
            tag = "onboard-tag",
            backstackTag = "onboard-tag"
        )
    }

    /**
     * ADD rather than REPLACE keeps the fragment underneath in place while the profile sits on
     * top.
     */
    fun showProfile(id: String, profileType: ProfileFragment.Companion.ProfileType) {
        commitFragment(
            CommitMethod.ADD,
            ProfileFragment.create(id, profileType),
            tag = "profile-tag",
            backstackTag = "profile-tag"
        )
    }

    /**
     * Acts as a toggle: if the details fragment exists, its back stack entry is popped; otherwise
     * it is pushed. In both cases the prompt card is forced hidden.
     */
    fun showUpdateDetails(page: Int = 0) {
        val tag = "update_details_fragment"
        val existingFragment = supportFragmentManager.findFragmentByTag(tag)
        if (existingFragment != null) {
            supportFragmentManager.popBackStack("update-details-backstack", FragmentManager.POP_BACK_STACK_INCLUSIVE)
        } else {
            commitFragment(
                CommitMethod.REPLACE,
                UpdateDetailsFragment.newInstance(page),
                tag,
                backstackTag = "update-details-backstack"
            )
        }
        updatePrompt(forceState = false)
    }

    /**
     * The matches action view toggles the matches stack, and an unread-count observer drives its
     * badge for the activity's lifetime.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        this.menu = menu
        menuInflater.inflate(LayoutIds.mainMenu, menu)

        matchesItem = menu?.findItem(ViewIds.matches)

        val actionView = matchesItem?.actionView

        actionView?.setOnClickListener {
            AppLog.logDebug("LocalDating", "matches")
            if (hasMatches()) {
                popMatchesBackstack()
            } else {
                showMatchesFragment()
            }
        }

        (application as MainApplication).datingDao.observeNotificationCounts().observe(this, UnreadBadgeObserver(actionView))

        return true
    }

    /**
     * The inclusive pop removes the back stack entries recorded under "matches-backstack",
     * including the one holding the matches fragment.
     */
    fun popMatchesBackstack() {
        supportFragmentManager.popBackStack("matches-backstack", FragmentManager.POP_BACK_STACK_INCLUSIVE)
    }

    /**
     * Guide currently on screen, or null when the overlay is hidden; onBackPressed checks it
     * before any fragment.
     */
    private var guide: Guide? = null

    /**
     * Collects apps that handle mailto sending or message/rfc822 viewing, keeps those with a
     * launcher intent, and passes the intents to VerifyMailTask off the main thread. Any Throwable
     * shows a feedback error toast.
     */
    fun sendFeedback() {
        try {
            val emailPackages = packageManager.queryIntentActivities(
                Intent(
                    Intent.ACTION_SENDTO,
                    Uri.fromParts(
                        "mailto",
                        "feedback@mail.example",
                        null
                    )
                ), 0)
            val viewPackages = packageManager.queryIntentActivities(Intent(Intent.ACTION_VIEW).apply {
                type = "message/rfc822"
            }, 0)
            // distinct() keeps an app that matches both queries only once; apps without a launcher
            // intent are dropped in the next step.
            val packages = (emailPackages + viewPackages).mapNotNull { it.activityInfo.packageName }.distinct()
            val launchIntents = packages.mapNotNull { packageName ->
                packageManager.getLaunchIntentForPackage(packageName)
            }
            runInBackground(VerifyMailTask(this, launchIntents))
        } catch (e: Throwable) {
            Toast.makeText(this, getString(StringIds.feedbackError), Toast.LENGTH_LONG)
                .show()
            e.printStackTrace()
        }
    }

    /**
     * Walks guides in declaration order. Each unseen guide whose showPredicate holds on the top
     * fragment is shown, and the walk stops at the first unseen guide whose dismissPredicate
     * holds, or at the first unseen guide when no fragment exists. The top fragment is then
     * notified through Listener.onAction.
     */
    fun updateGuide() {
        AppLog.logDebug("LocalDating", "updateGuide")
        val application = application as MainApplication
        var hasGuide = false
        val mostClearGuide = Guide.values().find { guide ->
            val hasSeenGuide = application.hasSeenGuide(guide)
            AppLog.logDebug("LocalDating", "updateGuide $guide hasSeenGuide: $hasSeenGuide")
            // A seen guide returns false here, so the walk always continues past it.
            if (!hasSeenGuide) {
                val canShowGuide = supportFragmentManager.fragments.lastOrNull()?.let { fragment ->
                    if (guide.showPredicate(fragment)) {
                        showGuide(guide)
                        true
                    } else {
                        false
                    }
                } ?: false
                if (canShowGuide) {
                    hasGuide = true
                    AppLog.logDebug("LocalDating", "updateGuide is other type or offer type and can show guide")
                }
                // Returning true stops the find; with several unseen guides, the one shown last
                // before the stop stays on screen, because each showGuide call replaces the
                // previous content.
                supportFragmentManager.fragments.lastOrNull()?.let { fragment ->
                    guide.dismissPredicate(fragment)
                } ?: true
            } else {
                AppLog.logDebug("LocalDating", "updateGuide is not other type")
                false
            }
        }

        // The overlay is hidden only when no guide was shown during this walk.
        if (!hasGuide) {
            AppLog.logDebug("LocalDating", "updateGuide doesn't have guide - hiding it")
            hideGuide()
        } else {
            AppLog.logDebug("LocalDating", "updateGuide hasGuide")
        }

        (supportFragmentManager.fragments.lastOrNull() as? Listener)?.onAction()
    }

    /**
     * Signing out fires the auth listener with no user, which, unless loginState is
     * AUTHENTICATING, clears the session and reopens onboarding.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == ViewIds.signOut) {
            FirebaseAuth.getInstance().signOut()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    /**
     * Fills the overlay for one guide: base views animate in, texts are set, and each action slot
     * is shown or hidden depending on whether the guide has an action for it. A shown slot gets a
     * highlight listener that places its highlight over the action's target view.
     */
    fun showGuide(guide: Guide) {
        clearGuide()

        this.guide = guide
        findViewById<View>(ViewIds.guideOverlay).startAnimation(getPulseAnimation())
        for (viewId in baseGuideViewIds()) {
            findViewById<View>(viewId)?.showAnimation()
        }

        run {
            findViewById<CheckBox>(ViewIds.skipGuide).also {
                // The skip box starts unchecked each time a guide appears.
                it.isChecked = false
            }
        }
        findViewById<TextView>(ViewIds.guideTitle).also {
            it.setText(guide.titleId)
        }
        findViewById<TextView>(ViewIds.guideSubtitle).also {
            it.setText(guide.subtitleId)
        }

        // Slot i pairs with guide.actions[i]; slots without an action have all three views hidden.
        for ((index, actionIds) in guideActionIds.withIndex()) {
            val action = guide.actions.getOrNull(index)
            // hide rest
            for (viewId in actionIds.ids) {
                findViewById<View>(viewId)?.let { view ->
                    if (action != null) {
                        view.showAnimation()
                    } else {
                        view.hideAnimation()
                    }
                }
            }
            if (action != null) {
                findViewById<TextView>(actionIds.titleId).also {
                    it.setText(action.title)
                }
                for (viewId in listOf(
                    actionIds.arrowId,
                    actionIds.titleId
                )) {
                    // Only the arrow and the title shake; the highlight is moved by its layout
                    // listener instead.
                    findViewById<View>(viewId).also {
                        it.startAnimation(combineAnimations(getShakeAnimation()))
                    }
                }

                // The listener attaches itself to the target's ViewTreeObserver in its init block
                // when the target view is found.
                val highlightOnGlobalLayoutListener =
                    HighlightOnGlobalLayoutListener(
                        this,
                        action.findView,
                        findViewById(ViewIds.highlightWrapper),
                        findViewById(actionIds.highlightId)
                    )
                // Kept so the listener can be detached later; detach also removes it from this
                // list.
                highlightListeners.add(highlightOnGlobalLayoutListener)
            }
        }
    }

    /**
     * Highlight listeners for the guide on screen; each removes itself in detach.
     */
    var highlightListeners = mutableListOf<HighlightOnGlobalLayoutListener>()

    fun clearGuide() {
        highlightListeners.removeAll { it.detach() != null }
    }

    /**
     * Does nothing when no guide is open; otherwise it clears the guide, stops the overlay pulse
     * and hides every guide view, both slots included.
     */
    fun hideGuide() {
        if (guide != null) {
            guide = null
            findViewById<View>(ViewIds.guideOverlay).clearAnimation()
            for (viewId in allGuideViewIds()) {
                findViewById<View>(viewId)?.let { view ->
                    view.hideAnimation()
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        AppLog.logDebug("LocalDating", "onNewIntent old: " + getIntent()?.getStringExtra("action"))
        // Replacing the stored intent matters because refreshState reads its action and match_id
        // extras through getIntent().
        setIntent(intent)
        AppLog.logDebug("LocalDating", "onNewIntent new: " + intent?.getStringExtra("action"))
        refreshState()
    }

    /**
     * Always returns true; the StateHolder lookup does not affect the result.
     */
    override fun isEnabled(): Boolean {
        val have = supportFragmentManager.fragments.find {
            it is StateHolder && it.isEnabled()
        }
        return true
    }

    /**
     * Always returns true, whatever the fragments report.
     */
    override fun isSelected(): Boolean {
        val have = supportFragmentManager.fragments.find {
            it is StateHolder && it.isSelected()
        }
        return true
    }

    /**
     * Declaration order has two roles: findCurrentState tries states in this order, and isAtLeast
     * compares these ordinals. Each state links a fragment tag, the predicate that selects it, and
     * a factory for its fragment.
     */
    enum class ScreenState(
        val fragmentTag: String,
        val predicate: MainActivity.() -> Boolean,
        val fragmentFactory: MainActivity.() -> Fragment
    ) {
        LOGGING_IN(
            "logging_in_fragment",
            IsLoggingInCheck,
            LoggingInFragmentFactory
        ),
        NOT_REGISTERED(
            "register_fragment",
            ShouldRegisterCheck,
            RegisterFragmentFactory
        ),
        REGISTERING(
            "registering_fragment",
            IsRegisterRequestedCheck,
            RegisteringFragmentFactory
        ),
        NO_LOCATION(
            "enable_location_fragment",
            IsNotReadyCheck,
            EnableLocationFragmentFactory
        ),
        READY(
            "main_fragment",
            AlwaysTrueCheck,
            OfferStackFragmentFactory
        );

        /**
         * Example: READY.isAtLeast(NO_LOCATION) is true; NO_LOCATION.isAtLeast(READY) is false.
         */
        fun isAtLeast(state: ScreenState): Boolean {
            return ordinal >= state.ordinal
        }
    }

    /**
     * ADD keeps the existing fragment in the container; REPLACE removes it.
     */
    enum class CommitMethod {
        ADD,
        REPLACE
    }

    /**
     * The ids of one guide action slot. ids lists title, arrow and highlight, and is used to show,
     * hide or collect all three together.
     */
    data class ActionIds(val titleId: Int, val arrowId: Int, val highlightId: Int) {
        val ids: List<Int>
            get() = listOf(
                titleId,
                arrowId,
                highlightId
            )
    }

    /**
     * title is a string resource id; findView is run on the content root to locate the view the
     * highlight should point at, and may return null.
     */
    data class Action(val title: Int, val findView: View.() -> View?)

    /**
     * Returns true when storage write permission is already granted. Otherwise it requests the
     * missing permissions, each with its rationale string, and returns false.
     */
    fun checkStoragePermission(): Boolean {
        val permissionsToRequest = mapOf(
            Manifest.permission.WRITE_EXTERNAL_STORAGE to getString(StringIds.storagePermissionRationale)
        )

        val permissionsMissing = findMissingPermissions(permissionsToRequest.keys.toTypedArray())

        if (permissionsMissing.isNotEmpty()) {
            requestPermissionsDirectly(permissionsMissing.map {
                it to permissionsToRequest[it]!!
            }.toMap())
            return false
        } else {
            return true
        }
    }

    /**
     * Declaration order sets the order in which updateGuide considers guides. Each guide holds
     * title and subtitle string ids, up to two displayed actions, and predicates on the top
     * fragment that decide when it is shown and when the walk stops.
     */
    enum class Guide(
        val titleId: Int,
        val subtitleId: Int,
        // need about two actions max.
        val actions: List<Action>,
        val cardDirections: List<Direction>,
        val showPredicate: Fragment.() -> Boolean,
        val dismissPredicate: Fragment.() -> Boolean
    ) {

        NOPE_GUIDE(
            StringIds.nopeGuideTitle,
            StringIds.nopeGuideSubtitle,
            listOf(
                Action(
                    title = StringIds.nopeGuideAction,
                    findView = NopeButtonFinder
                )
            ),
            showPredicate = NopeGuideFilter,
            cardDirections = listOf(Direction.Left),
            dismissPredicate = NopeGuideDismissFilter
        ),

        LIKE_GUIDE(
            StringIds.likeGuideTitle,
            StringIds.likeGuideSubtitle,
            listOf(
                Action(
                    title = StringIds.likeGuideAction,
                    findView = LikeButtonFinder
                )
            ),
            showPredicate = LikeGuideFilter,
            dismissPredicate = LikeGuideDismissFilter,
            cardDirections = listOf(Direction.Right)
        ),

        MATCHES_GUIDE(
            StringIds.matchesGuideTitle,
            StringIds.matchesGuideSubtitle,
            listOf(Action(
                title = StringIds.matchesGuideAction,
                findView = MatchesViewFinder
            )),
            showPredicate = MatchesGuideFilter,
            dismissPredicate = MatchesGuideDismissFilter,
            cardDirections = listOf()
        ),

        OPEN_MATCH_GUIDE(
            StringIds.openMatchGuideTitle,
            StringIds.openMatchGuideSubtitle,
            listOf(
                Action(
                    title = StringIds.openMatchGuideAction,
                    findView = SecondChildFinder
                )
            ),
            showPredicate = OpenMatchGuideFilter,
            dismissPredicate = OpenMatchGuideDismissFilter,
            cardDirections = listOf()
        ),

        TYPE_MESSAGE_GUIDE(
            StringIds.typeMessageGuideTitle,
            StringIds.typeMessageGuideSubtitle,
            listOf(
                Action(
                    title = StringIds.typeMessageGuideAction,
                    findView = ChatEditTextFinder
                )
            ),
            showPredicate = TypeMessageGuideFilter,
            dismissPredicate = TypeMessageGuideDismissFilter,
            cardDirections = listOf()
        ),

        SEND_MESSAGE_GUIDE(
            StringIds.sendMessageGuideTitle,
            StringIds.sendMessageGuideSubtitle,
            listOf(
                Action(
                    title = StringIds.sendMessageGuideTitle,
                    findView = SendMessageButtonFinder
                )
            ),
            showPredicate = SendMessageGuideFilter,
            dismissPredicate = SendMessageGuideDismissFilter,
            cardDirections = listOf()
        ),

        GO_BACK_TO_OFFERS_GUIDE(
            StringIds.backToOffersGuideTitle,
            StringIds.backToOffersGuideSubtitle,
            listOf(
                Action(
                    title = StringIds.backToOffersGuideAction,
                    findView = BackToOffersViewFinder
                )
            ),
            showPredicate = BackToOffersGuideFilter,
            dismissPredicate = BackToOffersGuideDismissFilter,
            cardDirections = listOf()
        ),

        REVERSE_GUIDE(
            StringIds.reverseGuideTitle,
            StringIds.reverseGuideSubtitle,
            listOf(Action(
                title = StringIds.reverseGuideAction,
                findView = RewindButtonFinder
            )),
            showPredicate = ReverseGuideFilter,
            dismissPredicate = ReverseGuideDismissFilter,
            cardDirections = listOf()
        ),

        EXTRA_GUIDE(
            StringIds.extraGuideTitle,
            StringIds.extraGuideSubtitle,
            listOf(Action(
                title = StringIds.extraGuideAction,
                findView = SuperLikeButtonFinder
            )),
            showPredicate = ExtraGuideFilter,
            dismissPredicate = ExtraGuideDismissFilter,
            cardDirections = listOf(Direction.Top)
        ),

        MESSAGE_GUIDE(
            StringIds.messageGuideTitle,
            StringIds.messageGuideSubtitle,
            listOf(Action(
                title = StringIds.messageGuideAction,
                findView = MessageButtonFinder
            )),
            showPredicate = MessageGuideFilter,
            dismissPredicate = MessageGuideDismissFilter,
            cardDirections = listOf()
        ),

        KEEP_SWIPING_GUIDE(
            StringIds.keepSwipingGuideTitle,
            StringIds.keepSwipingGuideSubtitle,
            listOf(Action(
                title = StringIds.keepSwipingGuideTitle,
                findView = KeepSwipingButtonFinder
            )),
            showPredicate = KeepSwipingGuideFilter,
            dismissPredicate = KeepSwipingGuideDismissFilter,
            cardDirections = listOf()
        ),

        BOOST_GUIDE(
            StringIds.boostGuideTitle,
            StringIds.boostGuideSubtitle,
            listOf(Action(
                title = StringIds.boostGuideAction,
                findView = BoostActionViewFinder
            )),
            showPredicate = BoostGuideFilter,
            dismissPredicate = BoostGuideDismissFilter,
            cardDirections = listOf()
        ),

        OPEN_PROFILE_GUIDE(
            StringIds.openProfileGuideTitle,
            StringIds.openProfileGuideSubtitle,
            listOf(Action(
                title = StringIds.openProfileGuideTitle,
                findView = InfoViewFinder
            )),
            showPredicate = OpenProfileGuideFilter,
            dismissPredicate = OpenProfileGuideDismissFilter,
            cardDirections = listOf()
        );

        companion object {
            /**
             * Exact, case-sensitive match on the constant name; an unknown name gives null, where
             * valueOf would throw.
             */
            fun fromName(name: String): Guide? {
                return values().find { it.name == name }
            }
        }
    }

    /**
     * Keeps a guide highlight over a target view: on every global layout of that view, it measures
     * the view and moves the highlight above or below it. It removes itself on detach or when the
     * activity is destroyed.
     */
    class HighlightOnGlobalLayoutListener(private val activity: MainActivity, private val findView: View.() -> View?, private val highlightWrapper: View, private val highlight: ViewGroup): ViewTreeObserver.OnGlobalLayoutListener {

        init {
            activity.lifecycle.addObserver(object : LifecycleObserver {
                @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
                fun destroy() {
                    detach()
                }
            })

            // It registers only when the activity is resumed and the target is found; otherwise
            // this listener never receives layout callbacks.
            getTargetView()?.viewTreeObserver?.addOnGlobalLayoutListener(this)
        }

        /**
         * Removes itself from the activity's list, unregisters from the target view when the
         * target can still be found, and sets dismissed so any later callback returns at once.
         */
        fun detach() {
            activity.highlightListeners.remove(this)
            // removeOnGlobalLayoutListener exists only from API 16 (JELLY_BEAN).
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                getTargetView()?.viewTreeObserver?.removeOnGlobalLayoutListener(this)
            }
            dismissed = true
        }

        private var dismissed = false

        /**
         * Null while the activity is not resumed; otherwise findView searches from the
         * android.R.id.content root.
         */
        fun getTargetView(): View? {
            return if (!activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                null
            } else {
                activity.findViewById<View>(android.R.id.content).findView()
            }
        }


        /**
         * Reads screen positions of the wrapper and the target, the height of the visible frame,
         * and sets flip and margins so the highlight is centered on the target and placed beside
         * it.
         */
        override fun onGlobalLayout() {
            if (dismissed || !activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) return

            val target = getTargetView()
            if (target != null) {
                val topLeftContainer = IntArray(2)
                highlightWrapper.getLocationOnScreen(topLeftContainer)

                val topLeft = IntArray(2)
                target.getLocationOnScreen(topLeft)

                val windowManager =
                    activity.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                val display = windowManager.defaultDisplay

                val screenSize = Point()

                display.getSize(screenSize)

                val windowVisibleDisplayFrame = Rect()


                // The visible display frame leaves out areas such as the status bar or an open
                // keyboard, and its size replaces the display size read just above.
                display.also {
                    target.rootView.getWindowVisibleDisplayFrame(windowVisibleDisplayFrame)

                    screenSize.x = windowVisibleDisplayFrame.width()
                    screenSize.y = windowVisibleDisplayFrame.height()
                }

                // Example: visible height 1800 and target top at 500 gives 500 < 900, so flip is
                // set: the overlay text moves to the bottom and the highlight goes below the
                // target.
                val flip = topLeft[1] < screenSize.y / 2

                activity.findViewById<LinearLayout>(ViewIds.guideOverlay).also {
                    it.gravity =
                        if (flip) Gravity.BOTTOM else Gravity.TOP
                }

                // When flipped, the highlight turns 180°; its first TextView child turns another
                // 180°, which keeps the text upright. first() throws if the highlight has no
                // TextView child.
                highlight.rotation = if (flip) {
                    180f
                } else {
                    0f
                }
                (0 until highlight.childCount).map { highlight.getChildAt(it) }.first { it is TextView }.rotation =
                    if (flip) {
                        180f
                    } else {
                        0f
                    }

                // Centers the highlight on the target. Example: target x 500 with wrapper x 0,
                // target width 100 and highlight width 200 give 500 + 50 − 100 = 450.
                val leftMargin = (topLeft[0] - topLeftContainer[0]) + target.width / 2 - highlight.width / 2
                // Flipped: just below the target (offset plus target height); otherwise just above
                // it. Example: offset 1400 and highlight height 120 give 1280. Both margins are
                // clamped at 0 below.
                val topMargin = (topLeft[1] - topLeftContainer[1]) + if (flip) target.height else -highlight.height

                // only touch the layout params when the position changed
                val lp = highlight.layoutParams as FrameLayout.LayoutParams?
                if (lp == null || lp.leftMargin != max(leftMargin, 0) || lp.topMargin != max(topMargin, 0)) {
                    val lp = lp ?: FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT
                    )
                    lp.leftMargin = max(leftMargin, 0)
                    lp.topMargin = max(topMargin, 0)
                    // Assigning layoutParams requests a new layout, which fires onGlobalLayout
                    // again; the equality check above ends that cycle once the margins stop
                    // changing.
                    highlight.layoutParams = lp
                }
            }
        }
    }

    /**
     * Ordinals matter: saveLoginState stores the ordinal and hasReached compares ordinals.
     */
    enum class LoginState {
        NOT_AUTHENTICATED,
        AUTHENTICATING,
        LOGGING_IN,
        LOGIN_NO_PROFILE,
        LOGIN_SUCCEEDED;

        /**
         * True when this state's ordinal is at or below the given one. Example:
         * NOT_AUTHENTICATED.hasReached(AUTHENTICATING) is true;
         * LOGGING_IN.hasReached(AUTHENTICATING) is false.
         */
        fun hasReached(state: LoginState): Boolean {
            return ordinal <= state.ordinal
        }
    }

    companion object {
        /**
         * CLEAR_TOP with SINGLE_TOP delivers the intent to an existing instance through
         * onNewIntent, and refreshState then runs the action. The random action string keeps
         * intents that differ only in extras from comparing equal under filterEquals, which
         * PendingIntent matching uses.
         */
        fun createActionIntent(context: Context, actionType: String): Intent {
            return Intent(context, MainActivity::class.java).apply {
                putExtra("action", actionType)
                flags =
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                action = UUID.randomUUID().toString()
            }
        }

        /**
         * Adds the match id that refreshState's "match" branch reads and then removes.
         */
        fun createMatchIntent(
            context: Context,
            matchId: String
        ) = MainActivity.createActionIntent(context, "match").also { intent ->
            intent.putExtra("match_id", matchId)
        }

        fun createLikersIntent(context: Context): Intent {
            return createActionIntent(context, "show_likers")
        }

        fun createOffersIntent(context: Context): Intent {
            return createActionIntent(context, "show_offers")
        }
    }

    /**
     * Request code 23452 only enqueues mail verification. Any other result is offered to the
     * application first, then handled here for onboarding (17390) and location resolution (7190),
     * and otherwise passed to super.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val application = applicationContext as MainApplication
        AppLog.logDebug("LocalDating", "onActivityResult $requestCode $resultCode")
        AppLog.logDebug("LocalDating", "onActivityResult requestCode $requestCode resultCode $resultCode")
        if (requestCode == 23452) {
            VerifyMailWorker.enqueue()
        } else {
            if (application.handleActivityResult(requestCode, resultCode, data)) {
                return
            }
            // Only an onboarding result that arrives while AUTHENTICATING is handled; success
            // enqueues the LoginWorker and moves loginState to LOGGING_IN.
            if (requestCode == 17390 && loginState == LoginState.AUTHENTICATING) {
                if (resultCode == Activity.RESULT_OK) {
                    // Successfully signed in
                    val user = FirebaseAuth.getInstance()
                    AppLog.logDebug("LocalDating", "Woop woop ${user.currentUser}")
                    loginUuid = LoginWorker.enqueue()
                    loginState = LoginState.LOGGING_IN
                    logAnalyticsEvent("firebase_login_success")
                } else {
                    logAnalyticsEvent("firebase_login_failed")
                    AppLog.logDebug("LocalDating", "login failed..?")
                    loginState = LoginState.NOT_AUTHENTICATED
                    // A failed or cancelled onboarding resets loginState and closes the activity.
                    finish()
                }
            } else if (requestCode == 7190) {
                if (resultCode == Activity.RESULT_OK) {
                    application.requestLocationSettings()
                }
            } else {
                AppLog.logDebug("LocalDating", "not handled by mainActivity, passing it on")
                super.onActivityResult(requestCode, resultCode, data)
            }
        }
    }

    /**
     * Both save overloads store the same values, so the restore in onCreate finds them whichever
     * one the system calls.
     */
    override fun onSaveInstanceState(outState: Bundle, outPersistentState: PersistableBundle) {
        super.onSaveInstanceState(outState, outPersistentState)
        saveLoginState(outState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        saveLoginState(outState)
    }

    /**
     * Writes the keys read back in onCreate: loginState's ordinal, the buy-wall flag, and the
     * login worker's UUID as a Serializable.
     */
    private fun saveLoginState(outState: Bundle?) {
        AppLog.logDebug("LocalDating", "saving login state $loginState")
        outState?.putInt("login_state", loginState.ordinal)
        outState?.putBoolean("shown_buy_wall", shownSolneZo)
        outState?.putSerializable("login_uuid", loginUuid)
    }
}
