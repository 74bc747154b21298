/*
 * Shows a swipeable onboarding carousel where each page has up to two action buttons that start a
 * FirebaseUI sign-in or a purchase or subscription through MainApplication. Bit flags in the
 * fragment arguments pick which page enums are shown. OnboardingPagerAdapter turns each PageItem
 * into an ImageFragment, and a page-change callback rebuilds both buttons from the selected
 * PageItem. A Handler created in onCreate auto-advances the pager every 5000 ms while the fragment
 * is resumed. A successful sign-in result or a successful purchase event closes the screen, either
 * by finishing a DatingOnboardingActivity with a result or by popping the back stack.
 */
package fi.jalriria.localdating

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.text.Html
import android.text.method.LinkMovementMethod
import android.telephony.TelephonyManager
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2

import com.firebase.ui.auth.AuthUI
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.google.firebase.auth.FirebaseAuth

import java.security.MessageDigest

import app.dating.ui.buildAuthUi
import app.dating.ui.hasPlayServices
import app.dating.ui.logAnalyticsEvent

import resources.ColorIds
import resources.DrawableIds
import resources.LayoutIds
import resources.StringIds
import resources.ViewIds

class OnboardingFragment : Fragment() {

    /**
     * Each sign-in provider with its label, icon, a factory for its FirebaseUI config and a
     * per-device check for whether it is offered. The declaration order matters: values() order
     * sets both the provider order in the picker and which constant firstOrNull finds first.
     */
    enum class LoginMethod(
        val labelRes: Int,
        val iconRes: Int,
        val configFactory: () -> AuthUI.IdpConfig,
        val shouldShow: (context: Context) -> Boolean
    ) {
        EMAIL(StringIds.loginWithEmail, DrawableIds.iconEmail, { AuthUI.IdpConfig.EmailBuilder().build() }, { true }),
        /**
         * Offered only when MainApplication reports Facebook as installed; the cast assumes the
         * application class is MainApplication.
         */
        FB(
            StringIds.loginWithFacebook,
            DrawableIds.iconFacebook,
            { AuthUI.IdpConfig.FacebookBuilder().build() },
            { (it.applicationContext as MainApplication).isFacebookInstalled }),
        /**
         * Offered only when the SIM state is READY, so a device with no SIM or a locked SIM gets
         * no phone sign-in.
         */
        PHONE(StringIds.loginWithPhone, DrawableIds.iconPhone, { AuthUI.IdpConfig.PhoneBuilder().build() }, {
            val telephonyManager = it.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            telephonyManager.simState == TelephonyManager.SIM_STATE_READY
        }),
        /**
         * Offered only when Play services are available on the device.
         */
        GOOGLE(
            StringIds.loginWithGoogle,
            DrawableIds.iconGoogle,
            { AuthUI.IdpConfig.GoogleBuilder().build() },
            { it.hasPlayServices() });

    }

    /**
     * Common contract for both page enums, so the adapter and the page-change callback can treat
     * intro and premium pages alike. getButtons runs again on every page selection, so it must
     * build fresh buttons each time.
     */
    interface PageItem {
        @get:DrawableRes
        val iconRes: Int

        @get:StringRes
        val titleRes: Int

        fun getButtons(context: Context): List<OnboardButton>
    }

    /**
     * Intro pages; all four return the same two sign-in buttons from one shared getButtons.
     */
    enum class OnboardingPage(
        @DrawableRes override val iconRes: Int,
        @StringRes override val titleRes: Int
    ) : PageItem {
        DISCOVER(DrawableIds.iconDiscover, StringIds.pageDiscover),
        SWIPE_RIGHT(DrawableIds.iconSwipeRight, StringIds.pageSwipeRight),
        MATCH(DrawableIds.iconMatch, StringIds.pageMatch),
        MESSAGE(DrawableIds.iconMessage, StringIds.pageMessage);

        override fun getButtons(context: Context): List<OnboardButton> {

            // Holds the name of a LoginMethod constant from remote config. If it is null or
            // matches no constant, the search below falls back to EMAIL.
            val default = (context.applicationContext as MainApplication).getRemoteConfigString("preferred_default_login")

            // Names of LoginMethod constants to hide, separated by commas. Entries are not
            // trimmed, so each must equal a constant name exactly.
            val exclude = (context.applicationContext as MainApplication)
                .getRemoteConfigString("excluded_login_methods")
                ?.split(",")
                ?: listOf()

            // The first method that is not excluded, matches the default name and is offered on
            // this device. Example: default "GOOGLE", excluded "PHONE", Play services present
            // gives GOOGLE; without Play services it gives EMAIL. EMAIL is the fallback even when
            // EMAIL is itself excluded.
            val defaultLogin: LoginMethod = LoginMethod.values().firstOrNull {
                !exclude.contains(it.name)
                        && it.name == default
                        && it.shouldShow(context)
            } ?: LoginMethod.EMAIL

            // Providers for the FirebaseUI picker: every method that is offered on this device and
            // not excluded, in enum order.
            val loginMethods: List<AuthUI.IdpConfig> = LoginMethod.values().mapNotNull {
                if (it.shouldShow(context) && !exclude.contains(it.name)) {
                    return@mapNotNull it.configFactory()
                }

                null
            }

            // The first button opens sign-in with the default provider preselected; the second
            // opens the full provider list. Both hide once a user is signed in, because shouldShow
            // reads currentUser each time the button is configured.
            return listOf(
                OnboardButton(
                    defaultLogin.labelRes,
                    defaultLogin.iconRes,
                    { FirebaseAuth.getInstance().currentUser == null },
                    { fragment ->
                        context.logAnalyticsEvent("onboard_default_login")

                        val authUi = buildAuthUi(context)
                            .setAvailableProviders(loginMethods)
                            .setDefaultProvider(defaultLogin.configFactory())

                        // onActivityResult checks for request code 17390 to judge the sign-in
                        // outcome, so this value and that check must stay equal.
                        fragment.startActivityForResult(
                            authUi
                                .setIsSmartLockEnabled(
                                    fragment.requireContext()
                                        .hasPlayServices() && "play" != "huawei",
                                    fragment
                                        .requireContext()
                                        .hasPlayServices() && "play" != "huawei"
                                )
                                .build(),
                            17390
                        )
                    }),
                OnboardButton(
                    StringIds.otherLoginOptions,
                    null,
                    { FirebaseAuth.getInstance().currentUser == null },
                    { fragment ->
                        context.logAnalyticsEvent("onboard_other_options")

                        val authUi = buildAuthUi(context)
                            .setAvailableProviders(loginMethods)

                        // Same request code as the default-login button, so both paths share the
                        // same result handling.
                        fragment.startActivityForResult(
                            authUi
                                .setIsSmartLockEnabled(
                                    fragment.requireContext().hasPlayServices() && "play" != "huawei",
                                    fragment.requireContext().hasPlayServices() && "play" != "huawei"
                                )
                                .build(),
                            17390
                        )
                    })
            )
        }
    }

    /**
     * Upsell pages; getButtons builds their buttons from buttonsProvider each time it is called.
     */
    enum class PremiumPage(
        @DrawableRes override val iconRes: Int,
        @StringRes override val titleRes: Int,
        val buttonsProvider: (context: Context) -> List<OnboardButton>
    ) : PageItem {
        /**
         * Always has a one-off purchase button. A subscription button is added only when the
         * application does not skip the subscription check. That check runs when the list is built
         * and again through shouldShow when the button is configured.
         */
        SUPER_LIKE(DrawableIds.iconSuperLike, StringIds.pageSuperLike, { context ->

            val buttons = mutableListOf(
                OnboardButton(
                    StringIds.buySuperLikes,
                    DrawableIds.iconSuperLikeButton,
                    { true },
                    {
                        // Resolves MainApplication from the context captured when the buttons were
                        // built, not from the fragment passed to the action.
                        with(context.applicationContext as MainApplication) {
                            purchase(superLikesSku, 17391)
                        }
                    })
            )

            with(context.applicationContext as MainApplication) {
                if (!shouldSkipSubscriptionCheck()) {
                    buttons.add(
                        OnboardButton(
                            StringIds.superLikeSubscription,
                            null,
                            { !(it.requireActivity().application as MainApplication).shouldSkipSubscriptionCheck() },
                            {
                                startSubscription(
                                    premiumSku,
                                    13394,
                                    augmented = true
                                )
                            })
                    )
                }
            }

            buttons
        }),
        /**
         * Same layout as SUPER_LIKE. Here the actions resolve MainApplication from the fragment's
         * context at click time, so a click on a detached fragment does nothing.
         */
        BOOST(DrawableIds.iconBoost, StringIds.pageBoost, { context ->

            val buttons = mutableListOf(
                OnboardButton(
                    StringIds.buyBoost,
                    DrawableIds.iconBoostButton,
                    { true },
                    {
                        (it.context?.applicationContext as MainApplication?)?.run {
                            purchase(boostSku, 17392)
                        }
                    })
            )

            with(context.applicationContext as MainApplication) {
                if (!shouldSkipSubscriptionCheck()) {
                    buttons.add(
                        OnboardButton(
                            StringIds.boostSubscription,
                            null,
                            { !(it.requireActivity().application as MainApplication).shouldSkipSubscriptionCheck() },
                            {
                                (it.context?.applicationContext as MainApplication?)?.run {
                                    startSubscription(
                                        premiumSku,
                                        13394,
                                        augmented = true
                                    )
                                }
                            })
                    )
                }
            }

            buttons
        }),
        /**
         * Direct-message purchase plus an optional subscription, built the same way as BOOST.
         */
        DIRECT_MESSAGE(
            DrawableIds.iconDirectMessage,
            StringIds.pageDirectMessage,
            { context ->

                val buttons = mutableListOf(
                    OnboardButton(
                        StringIds.buyDirectMessages,
                        DrawableIds.iconDirectMessageButton,
                        { true },
                        {
                            (it.context?.applicationContext as MainApplication?)?.run {
                                purchase(messageSku, 17394)
                            }
                        })
                )

                with(context.applicationContext as MainApplication) {
                    if (!shouldSkipSubscriptionCheck()) {
                        buttons.add(
                            OnboardButton(
                                StringIds.directMessageSubscription,
                                null,
                                { !(it.requireActivity().application as MainApplication).shouldSkipSubscriptionCheck() },
                                {
                                    (it.context?.applicationContext as MainApplication?)?.run {
                                        startSubscription(
                                            premiumSku,
                                            13394,
                                            augmented = true
                                        )
                                    }
                                })
                        )
                    }
                }

                buttons
            }),
        /**
         * Offers only the premium subscription button, or an empty list when the subscription
         * check is skipped, which leaves both buttons hidden.
         */
        PREMIUM_REWIND(
            DrawableIds.iconRewind,
            StringIds.pagePremiumRewind,
            { context ->
                with(context.applicationContext as MainApplication) {

                    if (!shouldSkipSubscriptionCheck()) {

                        listOf(
                            OnboardButton(
                                StringIds.getPremium,
                                DrawableIds.iconPremiumButton,
                                { !(it.activity?.application as MainApplication).shouldSkipSubscriptionCheck() },
                                {
                                    (it.context?.applicationContext as MainApplication?)?.run {
                                        startSubscription(
                                            premiumSku,
                                            13394,
                                            augmented = true
                                        )
                                    }
                                }
                            )
                        )
                    } else {

                        listOf()
                    }
                }
            }),
        /**
         * Same rule as PREMIUM_REWIND: either one subscription button or no buttons.
         */
        PREMIUM_OFFERS(DrawableIds.iconOffers, StringIds.pagePremiumOffers, { context ->

            with(context.applicationContext as MainApplication) {

                if (!shouldSkipSubscriptionCheck()) {

                    listOf(
                        OnboardButton(
                            StringIds.getPremium,
                            DrawableIds.iconPremiumButton,
                            { !(it.requireActivity().application as MainApplication).shouldSkipSubscriptionCheck() },
                            {
                                (it.context?.applicationContext as MainApplication?)?.run {
                                    startSubscription(
                                        premiumSku,
                                        13394,
                                        augmented = true
                                    )
                                }
                            })
                    )
                } else {
                    listOf()
                }
            }
        });

        override fun getButtons(context: Context): List<OnboardButton> {
            return buttonsProvider(context)
        }
    }

    /**
     * Created in onCreate. Until then every handler?. call does nothing.
     */
    private var handler: Handler? = null

    /**
     * Assigned at the end of onCreateView so autoScrollRunnable can advance the pager.
     */
    private var pager: ViewPager2? = null

    /**
     * A null drawable means the button has no left icon. shouldShow and action receive the hosting
     * fragment when the button is configured or clicked.
     */
    data class OnboardButton(
        @StringRes val label: Int,
        @DrawableRes val drawable: Int?,
        val shouldShow: (OnboardingFragment) -> Boolean,
        val action: (OnboardingFragment) -> Unit
    )

    /**
     * The tabs act only as page indicator dots, so no text or icon is set on them.
     */
    object NoopTabConfigurator : TabLayoutMediator.TabConfigurationStrategy {
        override fun onConfigureTab(tab: TabLayout.Tab, position: Int) {
            // Do nothing
        }
    }

    /**
     * Runs only while the fragment is resumed and when "paginate" is true or absent. If it does
     * not run, it does not repost itself, so only onResume or a page change restarts it. Example:
     * with 4 pages at index 3, (3 + 1) % 4 = 0 wraps back to the first page.
     */
    private val autoScrollRunnable = object : Runnable {
        override fun run() {
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) && (arguments?.getBoolean("paginate") ?: true)) {
                val itemCount = pager?.adapter?.itemCount ?: 0
                if (itemCount > 0) {
                    pager?.setCurrentItem(((pager?.currentItem ?: 0) + 1) % itemCount, true)
                }
                handler?.postDelayed(this, 5000L)
            }
        }
    }

    /**
     * Returns early when detached, because getString and the shouldShow checks need a host. The
     * button is hidden when its slot has no OnboardButton or shouldShow is false. Otherwise it
     * gets its text, left icon and click action and is made visible.
     */
    private fun configureButton(button: Button, onboardButton: OnboardButton?) {
        if (activity == null) {
            return
        }

        if (onboardButton == null || !onboardButton.shouldShow(this)) {
            button.visibility = View.GONE
        } else {
            button.text = getString(onboardButton.label)
            button.setCompoundDrawablesWithIntrinsicBounds(
                onboardButton.drawable?.let { ContextCompat.getDrawable(button.context, it) },
                null,
                null,
                null
            )

            button.setOnClickListener {
                onboardButton.action(this)
            }
            button.visibility = View.VISIBLE
        }
    }

    /**
     * Inside DatingOnboardingActivity, sets RESULT_OK for a login or purchase and RESULT_CANCELED
     * for cancel, then finishes. In any other host it pops the back stack and isLogin has no
     * effect.
     */
    private fun finishActivity(isLogin: Boolean) {
        if (activity is DatingOnboardingActivity) {
            (activity as? Activity)?.run {
                setResult(
                    if (isLogin) Activity.RESULT_OK else Activity.RESULT_CANCELED
                )

                finish()
            }
        } else {
            (activity as AppCompatActivity?)?.supportFragmentManager?.popBackStack()
        }
    }

    /**
     * Success is judged by whether FirebaseAuth has a current user, not by resultCode. Request
     * codes other than 17390 go to the superclass.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        AppLog.logDebug("LocalDating", "onActivityResult $requestCode $resultCode")

        if (requestCode == 17390) {

            val firebaseAuth = FirebaseAuth.getInstance()

            if (firebaseAuth.currentUser != null) {

                AppLog.logDebug("LocalDating", "user not null")
                context?.logAnalyticsEvent("firebase_user_authorized")

                finishActivity(true)
            } else {
                context?.logAnalyticsEvent("firebase_finished_user_not_authorized")

                AppLog.logDebug("LocalDating", "user still n0ll")

                // Logs the hashes of the app's signing certificates
                context?.applicationContext?.let { context ->
                    try {
                        // Any failure here, including the !! on null signatures, is caught and
                        // only printed, so the not-authorized path still completes.
                        val info = context.packageManager.getPackageInfo(
                            context.packageName,
                            PackageManager.GET_SIGNATURES
                        )

                        for (signature in info.signatures!!) {
                            // Each certificate's bytes are digested with SHA and Base64-encoded
                            // for the debug log.
                            val md = MessageDigest.getInstance("SHA")
                            md.update(signature.toByteArray())
                            val something =
                                Base64.encodeToString(md.digest(), Base64.DEFAULT)
                            AppLog.logDebug("KeyHash:", something)
                        }
                    } catch (e: Throwable) {
                        e.printStackTrace()
                    }
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The no-argument Handler binds to the calling thread's Looper, which is the main thread
        // in onCreate.
        handler = Handler()

        (activity?.application as MainApplication).purchaseResultEvents.subscribe(this) {
            // Any successful purchase result closes onboarding with RESULT_OK. The observer
            // is bound to this fragment's lifecycle, so it stops delivering once the fragment is
            // destroyed.
            if (it.success) {
                finishActivity(true)
            }
        }
    }

    /**
     * One carousel page showing an image and a description taken from its arguments.
     */
    class ImageFragment : Fragment() {

        override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View? {
            val iconRes = inflater.inflate(LayoutIds.layoutImagePage, container, false)

            // getInt returns 0 for a missing key, so this let always runs. newInstance always sets
            // both keys.
            arguments?.getInt("image")?.let { icon ->
                iconRes.findViewById<ImageView>(ViewIds.image).setImageResource(icon)
            }

            arguments?.getInt("description")?.let { description ->
                iconRes.findViewById<TextView>(ViewIds.description).setText(description)
            }

            return iconRes
        }

        companion object {

            /**
             * Passes the values in the arguments Bundle so they survive when the system recreates
             * the fragment.
             */
            @JvmStatic
            fun newInstance(
                @DrawableRes icon: Int,
                @StringRes description: Int
            ): ImageFragment {
                val fragment = ImageFragment()
                with(Bundle()) {
                    putInt("image", icon)
                    putInt("description", description)
                    fragment.arguments = this
                }

                return fragment
            }
        }
    }

    /**
     * Creates one ImageFragment per PageItem. Position n shows pages[n], the same list the
     * page-change callback indexes.
     */
    class OnboardingPagerAdapter(
        fragment: Fragment,
        private val view: View,
        private val pages: List<PageItem>
    ) : FragmentStateAdapter(fragment) {

        override fun getItemCount(): Int = pages.size

        override fun createFragment(position: Int): Fragment {
            return ImageFragment.newInstance(pages[position].iconRes, pages[position].titleRes)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(LayoutIds.layoutOnboarding, container, false)

        view.findViewById<ImageView>(ViewIds.cancel).apply {
            setOnClickListener {
                finishActivity(false)
            }
            // Cancel is shown only when a user is already signed in; otherwise the only ways to
            // leave are sign-in or purchase.
            visibility = when (FirebaseAuth.getInstance().currentUser) {
                null -> View.GONE
                else -> View.VISIBLE
            }
        }

        // Hex of the ARGB color int, without a leading zero. For example, an opaque color gives
        // "ff2196f3", which goes into the consent HTML as "#ff2196f3".
        val accentColor = Integer.toHexString(ContextCompat.getColor(view.context, ColorIds.linkColor))

        view.findViewById<TextView>(ViewIds.consentText).apply {
            text = Html.fromHtml(
                this@OnboardingFragment.resources.getString(
                    StringIds.consentText,
                    "#$accentColor", getString(StringIds.firstLink, "${getString(StringIds.linkArgument)}"),
                    "#$accentColor", getString(StringIds.secondLink, getString(StringIds.linkArgument))
                )
            )
            // Without a LinkMovementMethod, the links in the spanned text would not react to taps.
            movementMethod = LinkMovementMethod()
            setLinksClickable(true)
            visibility = View.VISIBLE
        }

        // Bit 1 adds the four intro pages and bit 2 adds the five premium pages, intro first.
        // Flags 3 give nine pages. Flags 0 or missing arguments give no pages.
        val pages: List<PageItem> =
            arguments?.let { arguments ->

                val flags = arguments.getInt("pages_flags")

                with(mutableListOf<PageItem>()) {

                    if (flags and 1 != 0) {
                        addAll(OnboardingPage.values())
                    }

                    if (flags and 2 != 0) {
                        addAll(PremiumPage.values())
                    }

                    AppLog.logDebug("LocalDating", "flags $flags")
                    toList()
                }
            } ?: listOf()

        AppLog.logDebug("LocalDating", "pages: $pages")

        val pager = view.findViewById<ViewPager2>(ViewIds.onboardingPager)
        pager.adapter = OnboardingPagerAdapter(this, view, pages)

        val callback: ViewPager2.OnPageChangeCallback = object : ViewPager2.OnPageChangeCallback() {

            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)

                // Restarts the 5000 ms countdown on every selection, so a manual swipe gets a full
                // interval before the next auto-advance.
                handler?.removeCallbacks(autoScrollRunnable)
                handler?.postDelayed(autoScrollRunnable, 5000L)

                // The position indexes the same list that backs the adapter; with no page flags the
                // list is empty and both buttons are hidden.
                val page = pages.getOrNull(position)

                // getButtons runs once for each button, so the lists and remote-config reads are
                // rebuilt twice per selection.
                configureButton(
                    view.findViewById(ViewIds.firstButton),
                    page?.getButtons(requireContext())?.getOrNull(0)
                )

                configureButton(
                    view.findViewById(ViewIds.secondButton),
                    page?.getButtons(requireContext())?.getOrNull(1)
                )

            }
        }

        pager.registerOnPageChangeCallback(callback)

        // start_page is used as given. If it is past the end of pages, getOrNull returns null in
        // the initial call and both buttons stay hidden.
        val startPage = arguments?.getInt("start_page", 0) ?: 0

        pager.currentItem = startPage
        // Called directly so the buttons are set up for the first page even if setting currentItem
        // sends no selection event; the callback may then run twice.
        callback.onPageSelected(startPage)

        val tabLayout = view.findViewById<TabLayout>(ViewIds.onboardingTabs)

        // Attached after the adapter is set, because TabLayoutMediator reads the pager's adapter
        // when it attaches.
        TabLayoutMediator(
            tabLayout,
            pager,
            NoopTabConfigurator
        ).attach()

        this.pager = pager
        return view
    }

    override fun onPause() {
        super.onPause()
        // Stops auto-advance while paused; the runnable's RESUMED check would also stop it.
        handler?.removeCallbacks(autoScrollRunnable)
    }

    override fun onResume() {
        super.onResume()
        // Schedules the first auto-advance 5000 ms after each resume.
        handler?.postDelayed(autoScrollRunnable, 5000L)
    }

    /**
     * pagesFlags uses the same bits that onCreateView reads. Passing paginate as false disables
     * auto-advance but not manual swiping.
     */
    companion object Factory {

        @JvmStatic
        fun newInstance(
            pagesFlags: Int,
            startPage: Int,
            paginate: Boolean
        ): OnboardingFragment {
            val fragment = OnboardingFragment()
            with(Bundle()) {
                putInt("pages_flags", pagesFlags)
                putInt("start_page", startPage)
                putBoolean("paginate", paginate)

                fragment.arguments = this
            }

            return fragment
        }
    }
}
