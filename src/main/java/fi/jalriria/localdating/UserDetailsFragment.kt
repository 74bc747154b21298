/*
 * Runs a profile setup wizard. onCreateView binds ten BaseScreen pages to the application's shared
 * userDetails store and hosts them in a pager through WizardAdapter. A page moves forward only
 * when it fires its DismissListener, and dismissing the last page calls onWizardFinished. Going
 * back goes through goToPreviousPage, which the back button and isEligible both use. Photo picks
 * use request code 7391, and pendingPage carries the requesting position through to onImageReady.
 * WizardAdapter follows the view lifecycle and delays the keyboard change after a page switch by
 * 250 ms.
 */
package fi.jalriria.localdating

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import app.dating.ui.EligibilityChecker
import app.dating.ui.logAnalyticsEvent
import app.dating.ui.usesKilometers
import app.terms.AgeRangeItem
import app.terms.AgeSliderItem
import app.terms.BaseScreen
import terms.BirthDateItem
import terms.DescriptionItem
import app.terms.DismissListener
import terms.EmailItem
import app.terms.ImagePickListener
import terms.NameItem
import app.terms.PhotoRequester
import app.terms.TermsScreen
import terms.ToggleItem
import com.google.firebase.auth.FirebaseAuth
import fi.jalriria.localdating.pages.PhotoPage
import java.util.Locale
import resources.LayoutIds
import resources.StringIds
import resources.ViewIds

abstract class UserDetailsFragment : ImagePickerFragment(), EligibilityChecker {

    /**
     * Kept so onImageReady can re-attach the same adapter after a photo pick.
     */
    private var adapter: WizardAdapter? = null
    /**
     * Null until onCreateView runs. Each method that looks up the pager through it then does
     * nothing or returns false.
     */
    private var rootView: View? = null

    /**
     * This is not a pure check. It returns true only after actually stepping the wizard back one
     * page.
     */
    override fun isEligible(): Boolean {
        return goToPreviousPage()
    }

    /**
     * Before leaving a page whose settings changed, it notifies that page so the change is
     * handled. This returns false, and does not move, when the view is gone or the pager is on the
     * first page.
     */
    private fun goToPreviousPage(): Boolean {
        val viewPager = rootView
                ?.findViewById<DeactivatedViewPager>(ViewIds.wizard)
                ?: return false

        // Also covers an index of -1.
        if (viewPager.currentItem<=0) return false

        pageTypes?.getOrNull(viewPager.currentItem)?.let {
            if (it.affectsSettings()) {
                it.notifySettingsChanged()
            }}

        viewPager.currentItem--
        return true
    }

    /**
     * A null result lets onCreateView fall back to the saved page or to the first page without
     * stored values.
     */
    abstract fun getStartPage(): Int?
    private var pageTypes:List<BaseScreen>? = null


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        AppLog.logDebug("LocalDating", "creating userDetailsFragment")
        // Replaces the parameter's inflater with one built from requireContext().
        val inflater = LayoutInflater.from(requireContext())
        rootView =
            inflater.inflate(LayoutIds.fragmentUserDetails, container, false)

        val viewPager: DeactivatedViewPager =
            rootView
                ?.findViewById(ViewIds.wizard)!!

        // Assumes the application object is MainApplication, or the cast throws.
        val userDetails = (context?.applicationContext as MainApplication).userDetails
        val firebaseAuth = FirebaseAuth.getInstance()
        var user = firebaseAuth.currentUser

        // Seeds the photo candidates only once. It takes the first of the local image, the stored
        // profile_image and the sign-in photo URL, and falls back to an empty list when none
        // exists.
        if (!userDetails.hasKey("profile_images_candidates")) {
            val profileImage = userDetails.getString("local_profile_image")
                ?: userDetails.getString("profile_image") ?: user?.photoUrl?.toString()
            userDetails.putCandidates(
                "profile_images_candidates",
                profileImage?.let {
                    listOf(
                        PhotoPage.PhotoCandidate(
                            it
                        )
                    )
                } ?: listOf()
            )
        }

        val nameDefault = user?.displayName ?: ""
        val childFragmentManager = childFragmentManager
        val emailDefault = user?.email ?: ""

        val deviceLocale = Locale.getDefault()

        // canRequestPhoto depends on MainActivity's storage permission check and is false for any
        // other host. requestPhoto records the page position first so the later result can be
        // routed back.
        val photoRequester = object: PhotoRequester {
            override fun canRequestPhoto():Boolean {
                return (activity as MainActivity?)?.checkStoragePermission() == true
            }
            override fun requestPhoto(position: Int) {
                pendingPage = position
                pickImage(7391)
            }
        }

        // NameItem and EmailItem are pre-filled from the signed-in user's display name and email,
        // or empty strings when absent.
        pageTypes = listOf(
            NameItem(userDetails,"name", nameDefault),
            BirthDateItem(userDetails, "birth_date", childFragmentManager),
            EmailItem(userDetails, emailDefault),
            PhotoPage(userDetails,
                "profile_images_candidates",
                photoRequester
            ),
            DescriptionItem(userDetails, "description"),
            ToggleItem(userDetails, StringIds.is_man, "is_man"),
            AgeRangeItem(userDetails, StringIds.age_range, 18,60,8,30,
                "age_range_min", "age_range_max", true),
            ToggleItem(userDetails, StringIds.interested_in_man, "interested_in_man"),
            AgeSliderItem(userDetails, "distance_max",
                if  (deviceLocale.usesKilometers()) 12 else 7,
                if  (deviceLocale.usesKilometers()) 500 else 300,
                if  (deviceLocale.usesKilometers()) 200 else 100,
                if  (deviceLocale.usesKilometers()) StringIds.distance_kilometers else StringIds.distance_miles
                ),
            TermsScreen(userDetails,
                "terms", "accept_terms"
            ))

        val loadingHandler = Handler(Looper.getMainLooper())

        val adapter = WizardAdapter(
            activity!!,
            pageTypes!!)
        // The adapter observes the view's lifecycle so that pausing detaches the current page and
        // hides the keyboard.
        viewLifecycleOwner.lifecycle.addObserver(adapter)
        // Moves forward one page per dismissal, and on the last index finishes instead. With ten
        // pages, a dismissal at index 9 calls onWizardFinished.
        adapter.listener = object : DismissListener {
            override fun onDismiss() {
                if (viewPager.currentItem < adapter.count-1) {
                    viewPager.currentItem++
                } else {
                    AppLog.logDebug("LocalDating", "last item")
                    onWizardFinished()
                }
            }
        }

        this.adapter = adapter
        viewPager.adapter = adapter
        // Turning paging off makes the listener above and goToPreviousPage the fragment's own ways
        // of changing pages.
        viewPager.setPagingEnabled(false)
        val progressView = rootView?.findViewById<View>(ViewIds.progress)!!
        val backButton = rootView?.findViewById<ImageView>(ViewIds.back)!!
        val onPageChangeListener = object: ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            // Updates analytics, the progress bar and the back button for every selected page.
            override fun onPageSelected(position: Int) {
                AppLog.logDebug("LocalDating", "onPageSelected $position")
                context?.let {
                    it.logAnalyticsEvent("wizard_page_$position")
                }

                // Reassigning layoutParams makes the view lay out again with the new weight. With
                // ten pages, position 3 gives 3/9, about 0.33.
                progressView.layoutParams.let {
                    if (it is LinearLayout.LayoutParams) {
                        it.weight = position.toFloat() / (pageTypes!!.size - 1) // last page fills the whole bar
                    }
                    progressView.layoutParams = it
                }

                // The first page has no back step, matching goToPreviousPage's refusal at index 0.
                backButton.visibility = if (position>0) View.VISIBLE else View.GONE
            }
        }
        viewPager.addOnPageChangeListener(onPageChangeListener)

        backButton.setOnClickListener { goToPreviousPage() }

        // Saved state takes precedence over getStartPage, which takes precedence over the search
        // for a page without a stored value.
        val startPage = getStartPage()

        // first page without stored values, -1 when every page has them
        val current = if (savedInstanceState?.containsKey("current_page")==true) {
            savedInstanceState.getInt("current_page")
        } else {
            startPage ?: pageTypes!!.indexOfFirst {!it.hasStoredValue()}
        }
        viewPager.currentItem = current
        // Called directly because setting currentItem to the page the pager is already on, such as
        // 0, fires no selection. This keeps the progress bar, back button and analytics correct
        // for the start page.
        onPageChangeListener.onPageSelected(current)

        return rootView
    }

    /**
     * Stores the visible page, or 0 when the view is gone, for the current_page lookup in
     * onCreateView.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        val viewPager = rootView
            ?.findViewById<DeactivatedViewPager>(ViewIds.wizard)
        val current = viewPager?.currentItem ?: 0
        outState.putInt("current_page", current)
        super.onSaveInstanceState(outState)
    }

    abstract fun onWizardFinished()
    /**
     * Holds the position that asked for a photo, and stays -1 until the first request.
     */
    var pendingPage = -1

    /**
     * Only results for request code 7391 are handled, and a null URI is dropped. Each page that
     * implements ImagePickListener receives pendingPage and the URI string. Re-attaching the
     * adapter rebuilds the page views so the new photo appears. The current item is then reapplied
     * because setting an adapter resets the pager's position.
     */
    override fun onImageReady(imagePath: Uri?, requestCode: Int) {
        if (requestCode == 7391) {
            val userDetails = (context?.applicationContext as MainApplication).userDetails
            AppLog.logDebug("LocalDating", "onImagePicked imagePath / imageUri $imagePath ${adapter!=null}")

            pageTypes?.forEach {
                imagePath?.let { uri -> (it as? ImagePickListener)?.onImagePick(pendingPage, uri.toString()) }
            }
            val viewPager = rootView?.findViewById<DeactivatedViewPager>(ViewIds.wizard)
            val currentItem = viewPager?.currentItem ?: 0
            viewPager?.adapter = adapter
            viewPager?.currentItem = currentItem
        }
    }

    companion object

    /**
     * Page objects are reused, but instantiateItem builds a fresh view on every call.
     * isViewFromObject matches only when createView tags its view with the page itself.
     */
    class WizardAdapter(
        val activity: Activity,
        private val pageTypes: List<BaseScreen>
    ): PagerAdapter(), LifecycleObserver {
        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            // Removes the page's rootView, which must be the view createView added.
            container.removeView((`object` as BaseScreen).rootView)
        }

        override fun getCount(): Int {
            return pageTypes.size
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val page = pageTypes[position]
            val view = page.createView(container)
            container.addView(view)
            // Pages receive pageCallback rather than listener, so a listener assigned after
            // creation, as in onCreateView, still applies.
            page.setListener(pageCallback)
            return page
        }

        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            return view.tag == `object`
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        fun pause() {
            getCurrentPage()?.onDetach()
            AppLog.logDebug("LocalDating", "hiding $currentPage th page!")
            val focusedView = activity.currentFocus
            val token = focusedView?.windowToken
            if (token!=null) {
                AppLog.logDebug("LocalDating", "there's binder - hiding keyboard")
                val imm = activity.getSystemService("input_method") as InputMethodManager?
                imm?.hideSoftInputFromWindow(token, InputMethodManager.HIDE_IMPLICIT_ONLY)
            } else {
                AppLog.logDebug("LocalDating", "there's no focus? - not hiding keyboard")
            }
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
        fun resume() {
            // On resume, this logs the current page as visible again.
            getCurrentPage()?.logVisibility()
            AppLog.logDebug("LocalDating", "showing $currentPage th page!")
        }

        /**
         * Returns null while currentPage is still -1, before the first setPrimaryItem.
         */
        private fun getCurrentPage(): BaseScreen? = pageTypes.getOrNull(currentPage)

        var listener: DismissListener ? = null

        /**
         * Reads listener at dismissal time rather than at page setup.
         */
        private val pageCallback = object: DismissListener {
            override fun onDismiss() {
                listener?.onDismiss()
            }
        }
        private var currentPage = -1
        /**
         * Bound to the looper of the thread that builds the adapter, which is the main thread when
         * built in onCreateView.
         */
        private val handler = Handler()

        /**
         * True while the runnable is posted and has not yet run.
         */
        var updatePending = false
        /**
         * Runs after the delay. It shows the keyboard for the focused view when the current page
         * is cancellable, and otherwise hides it if a window token exists.
         */
        private val runnable = Runnable {
            updatePending = false
            val activity = activity
            val imm = activity.getSystemService("input_method") as InputMethodManager?

            val firstAge = getCurrentPage()?.let {it.isCancellable()} == true

            AppLog.logDebug("LocalDating", "userDetails postponedUpdate")
            if (firstAge) {
                AppLog.logDebug("LocalDating", "userDetails showing keyboard due to page change")
                val focusedView =
                    activity.currentFocus
                if (focusedView != null) {
                    imm?.showSoftInput(focusedView, InputMethodManager.SHOW_IMPLICIT)
                }

            } else {
                AppLog.logDebug("LocalDating", "userDetails hiding keyboard due to page change")
                val focusedView =
                    activity.currentFocus
                val windowToken = focusedView?.windowToken

                if (windowToken!=null) {
                    AppLog.logDebug("LocalDating", "userDetails there's binder - hiding keyboard")
                    imm?.hideSoftInputFromWindow(windowToken, InputMethodManager.HIDE_IMPLICIT_ONLY)
                } else {
                    AppLog.logDebug("LocalDating", "userDetails there's no binder - unable to hide  keyboard")
                }
            }
        }

        /**
         * The pager calls this repeatedly, so it compares against currentPage to act only on real
         * changes. A change detaches the old page, logs the new one as visible and posts the
         * runnable. Any call while a post is pending pushes it back another 250 ms. For example,
         * moving from page 2 to 3 posts it, and a repeat call for 3 within 250 ms restarts the
         * delay.
         */
        override fun setPrimaryItem(
            container: ViewGroup,
            position: Int,
            `object`: Any
        ) {
            val prevPage = getCurrentPage()
            if (position != currentPage) {
                prevPage?.onDetach()
            }

            if (updatePending) {
                handler.removeCallbacks(runnable)
                handler.postDelayed(runnable, 250)
            } else if (position!=currentPage){
                updatePending = true
                handler.postDelayed(runnable, 250)
            }

            if (position != currentPage) {
                val firstAge = pageTypes[position]
                AppLog.logDebug("LocalDating", "userDetails showing ${firstAge.javaClass}")
                firstAge.logVisibility()
            } else {
                AppLog.logDebug("LocalDating", "userDetails already showing ${prevPage?.javaClass}")
            }

            // Updated after the comparisons so the delayed runnable reads the newly selected page.
            currentPage = position
            super.setPrimaryItem(container, position, `object`)
        }

    }

}
