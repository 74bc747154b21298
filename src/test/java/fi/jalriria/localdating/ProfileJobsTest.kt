/*
 * Exercises the signed-in app's profile features under Robolectric against a fresh DatingServer
 * per test. Covered are the edit-profile wizard and its photo page, delete profile, the onboarding
 * guides, the prompt bar, the help links and the rating dialog. Each test starts from
 * ProfileJobs.readyMain, which registers users and opens MainActivity on the offer stack. The test
 * then taps views as a user would, pumps the main looper with frames or settle, and polls with
 * AppHost.waitUntil for asynchronous results. It finally checks three places: what the server
 * stored, what the app keeps in userDetails and preferences, and which fragments and activities
 * are shown. @Before and @After bracket every test by starting the server and clearing
 * FileProvider roots, then cancelling all work and stopping the server.
 */
package fi.jalriria.localdating

import android.Manifest
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.dating.ui.DeleteProfileFragment
import app.dating.ui.Match
import app.dating.ui.MatchesFragment
import app.dating.ui.OfferStackFragment
import app.terms.AgeRangeItem
import app.terms.AgeSliderItem
import app.terms.TermsScreen
import com.google.firebase.auth.FirebaseAuth
import fi.jalriria.localdating.ProfileJobs.backOutOfChooser
import fi.jalriria.localdating.ProfileJobs.page
import fi.jalriria.localdating.ProfileJobs.pick
import fi.jalriria.localdating.ProfileJobs.picture
import fi.jalriria.localdating.ProfileJobs.readyMain
import fi.jalriria.localdating.ProfileJobs.resumed
import fi.jalriria.localdating.ProfileJobs.frames
import fi.jalriria.localdating.ProfileJobs.serverGet
import fi.jalriria.localdating.ProfileJobs.serverProfile
import fi.jalriria.localdating.ProfileJobs.wizardPage
import fi.jalriria.localdating.pages.PhotoPage
import java.io.File
import java.time.Duration
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import ratingdialog.RatingDialog
import resources.R
import resources.StringIds
import resources.ViewIds
import server.DatingServer
import terms.BirthDateItem
import terms.DescriptionItem
import terms.EmailItem
import terms.NameItem
import terms.ToggleItem

/** Edit profile, the photo page, delete profile, the guides, the prompt bar, help and rating. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [SkinToneFaceDetector::class])
class ProfileJobsTest {

    private lateinit var server: DatingServer
    private val app get() = AppHost.app

    @Before
    fun startServer() {
        server = AppHost.start()
        // Clears the FileProvider roots a previous test cached, since each Robolectric test gets a
        // new cache folder.
        ProfileJobs.forgetFileProviderRoots()
    }

    @After
    fun stop() {
        // Work left queued would run against the next test's app (WorkManager outlives it).
        androidx.work.WorkManager.getInstance(AppHost.app).cancelAllWork().result.get()
        server.stop()
    }

    /**
     * A longer idle than frames(), used where bindings or layouts need more than a few 16 ms
     * steps.
     */
    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))

    /** Taps the toolbar's menu item [id] as the user does (the offer stack handles most of them). */
    private fun tapMenu(activity: MainActivity, id: Int) {
        // performIdentifierAction returns false when no handler takes the item, so the assert
        // catches a menu id that does nothing.
        assertTrue(activity.findViewById<androidx.appcompat.widget.Toolbar>(ViewIds.toolbar).menu.performIdentifierAction(id, 0))
        frames()
    }

    /**
     * The wizard keeps its photo candidates in userDetails under this key; the !! assumes the
     * photo page has already created the list.
     */
    private fun candidates() = AppHost.app.userDetails.getCandidates("profile_images_candidates")!!

    /** The edit-profile wizard at [page]; on the photo page, once the stored photo shows as checked. */
    private fun openWizard(activity: MainActivity, page: Int): UpdateDetailsFragment {
        // The page index is the wizard's zero-based index; index 3 is the photo page.
        activity.showUpdateDetails(page)
        val wizard = resumed(activity, "update_details_fragment") as UpdateDetailsFragment
        frames()
        // On the photo page, the stored photo's delete button appears only once that photo has
        // been checked, so the wait ensures the page has settled.
        if (page == 3) AppHost.waitUntil(30) { holder(wizard, 0).itemView.findViewById<View>(ViewIds.delete).visibility == View.VISIBLE }
        return wizard
    }

    /**
     * Scrolls first, because findViewHolderForAdapterPosition finds only bound, attached holders;
     * settle gives the RecyclerView time to lay them out.
     */
    private fun holder(fragment: androidx.fragment.app.Fragment, position: Int): PhotoPage.PhotoViewHolder {
        val list = page<PhotoPage>(fragment).findViewById<RecyclerView>(ViewIds.recyclerView)
        list.scrollToPosition(position)
        settle()
        return list.findViewHolderForAdapterPosition(position) as PhotoPage.PhotoViewHolder
    }

    @Test
    fun editProfileWizardSendsNewValuesAndPhotos() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val activity = readyMain(server)
        // The main photo's id is read before editing, to show afterwards that adding a photo
        // leaves it in place.
        val oldPhoto = serverProfile(server, "anna").getAsJsonObject("profile")["photo"].asString

        tapMenu(activity, ViewIds.editProfileMenuItem)
        val wizard = resumed(activity, "update_details_fragment") as UpdateDetailsFragment
        frames()
        AppHost.screenshot(activity, "edit-profile-name")
        fun close(view: View) { view.findViewById<Button>(ViewIds.closeButton).performClick(); frames() }

        val name = page<NameItem>(wizard).findViewById<EditText>(ViewIds.editText)
        assertEquals("Anna", name.text.toString())
        name.setText("Annie")
        close(page<NameItem>(wizard))
        close(page<BirthDateItem>(wizard))
        close(page<EmailItem>(wizard))
        assertEquals(3, wizardPage(wizard))

        // The stored photo is shown as checked; a second one goes into the add slot. The pick rebuilds the
        // page at its first photo: the new one is checked when the user goes to it.
        AppHost.waitUntil(30) { holder(wizard, 0).itemView.findViewById<View>(ViewIds.delete).visibility == View.VISIBLE }
        // The photo page opened a chooser on its own before the stored photo was checked; backing
        // out of it leaves the queue free for the add slot's chooser.
        backOutOfChooser(activity)
        // Position 1 is the add slot after the one stored photo; tapping it opens the chooser that
        // pick then answers.
        holder(wizard, 1).itemView.findViewById<ImageView>(ViewIds.photo).performClick()
        pick(activity, picture("second", true))
        page<PhotoPage>(wizard).findViewById<ImageView>(ViewIds.rightArrow).performClick()
        // The second candidate must exist and be checked valid by the face detector before the
        // action button will accept the page.
        AppHost.waitUntil(30) { candidates().size == 2 && candidates()[1].valid == true }
        page<PhotoPage>(wizard).findViewById<Button>(ViewIds.actionButton).performClick()
        frames()
        page<DescriptionItem>(wizard).findViewById<EditText>(ViewIds.editText).setText("Sails too")
        close(page<DescriptionItem>(wizard))

        // Left with back midway: what was changed is sent.
        while (activity.supportFragmentManager.findFragmentByTag("update_details_fragment") != null) { activity.onBackPressed(); frames() }
        // The update work is polled first for being enqueued, then awaited until finished, since
        // leaving the wizard only schedules it.
        AppHost.waitUntil(30) { AppHost.workStates("update").isNotEmpty() }
        AppHost.awaitWork("update")
        val profile = serverProfile(server, "anna").getAsJsonObject("profile")
        assertEquals("Annie", profile["name"].asString)
        assertEquals("Sails too", profile["description"].asString)
        assertEquals(oldPhoto, profile["photo"].asString)
        // The new photo goes into the extra photos list as its only entry, and the server serves
        // it.
        val added = profile["photos"].asJsonArray.single().asString
        assertEquals(200, serverGet(server, "/photo/$added").first)
        // The changed flag is cleared once the update has been sent.
        assertEquals(false, app.userDetails.getBoolean("user_settings_changed"))

        // The distance page opens again on the distance set there (63 miles).
        val distance = openWizard(activity, 8)
        // Progress 56 is stored as the distance, and reopening the page must show the same
        // progress.
        page<AgeSliderItem>(distance).findViewById<SeekBar>(ViewIds.seekBar).progress = 56
        close(page<AgeSliderItem>(distance))
        while (activity.supportFragmentManager.findFragmentByTag("update_details_fragment") != null) { activity.onBackPressed(); frames() }
        assertEquals(56, page<AgeSliderItem>(openWizard(activity, 8)).findViewById<SeekBar>(ViewIds.seekBar).progress)
    }

    @Test
    fun photoPageCameraArrowsRotateAndDelete() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val activity = readyMain(server)
        // openWizard on index 3 waits until the stored photo shows as checked.
        val wizard = openWizard(activity, 3)
        // Clears the chooser the photo page opened by itself, so that the next chooser found
        // belongs to the add slot.
        backOutOfChooser(activity)

        // The camera, from the add slot's chooser, writes a landscape into the file its intent names.
        holder(wizard, 1).itemView.findViewById<ImageView>(ViewIds.photo).performClick()
        val chooser = ProfileJobs.startedForResult(activity) { it.action == Intent.ACTION_CHOOSER }.intent
        // The chooser offers the camera among its initial intents; exactly one of them must be an
        // image-capture intent.
        val camera = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.map { it as Intent }
            .single { it.action == MediaStore.ACTION_IMAGE_CAPTURE }
        // The camera's output is simulated by writing the file in cacheDir named by the last
        // segment of the EXTRA_OUTPUT uri.
        val output = File(app.cacheDir, camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.lastPathSegment!!)
        output.outputStream().use {
            // A 400×300 picture, wider than it is tall, with a face drawn in, re-encoded as JPEG
            // as a camera would save it.
            BitmapFactory.decodeFile(picture("landscape", true, 400, 300).path).compress(android.graphics.Bitmap.CompressFormat.JPEG, 95, it)
        }
        // The camera answers with no data, so the app must read the picture from the output file
        // it named.
        shadowOf(activity).receiveResult(chooser, android.app.Activity.RESULT_OK, null)
        frames()
        assertEquals(2, candidates().size)

        // Arrows: dimmed at the first photo; to the new photo (checked once shown) and back.
        val photoPage = page<PhotoPage>(wizard)
        val left = photoPage.findViewById<ImageView>(ViewIds.leftArrow)
        // The left arrow is shown at 0.4 alpha while the first photo is shown.
        assertEquals(0.4f, left.alpha)
        photoPage.findViewById<ImageView>(ViewIds.rightArrow).performClick()
        // Moving right shows the new photo, which brightens the left arrow and starts the face
        // check on it.
        AppHost.waitUntil(30) { left.alpha == 1.0f && candidates()[1].valid == true }
        AppHost.screenshot(activity, "photo-page-camera")

        // Rotate right: a new, turned file that is checked again.
        val before = candidates()[1].image!!
        val added = holder(wizard, 1)
        // The rotate button shows only after the photo's check, so it is waited for before
        // tapping.
        AppHost.waitUntil(30) { added.itemView.findViewById<View>(ViewIds.rotateRight).visibility == View.VISIBLE }
        added.itemView.findViewById<ImageButton>(ViewIds.rotateRight).performClick()
        frames()
        val rotated = candidates()[1].image!!
        // Rotation writes a new file, so the candidate's image uri changes.
        assertNotEquals(before, rotated)
        // inJustDecodeBounds reads only the size of the picture, not its pixels.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        app.contentResolver.openInputStream(Uri.parse(rotated))!!.use { BitmapFactory.decodeStream(it, null, bounds) }
        // Turning the 400×300 picture gives 300×400, so height must exceed width.
        assertTrue("turned to portrait: ${bounds.outWidth}x${bounds.outHeight}", bounds.outHeight > bounds.outWidth)
        AppHost.waitUntil(30) { candidates()[1].valid == true }
        photoPage.findViewById<ImageView>(ViewIds.leftArrow).performClick()
        // Moving back to the first photo dims the left arrow again.
        AppHost.waitUntil { left.alpha == 0.4f }

        // Delete the first photo: the rotated one is left.
        holder(wizard, 0).itemView.findViewById<ImageButton>(ViewIds.delete).performClick()
        frames()
        // Deleting the stored photo at position 0 leaves only the rotated camera photo.
        assertEquals(listOf(rotated), candidates().map { it.image })
        AppHost.screenshot(activity, "photo-page-after-delete")
    }

    private fun openDeleteProfile(activity: MainActivity): View {
        tapMenu(activity, ViewIds.deleteProfileMenuItem)
        resumed(activity, "delete-profile-tag")
        frames()
        // The delete screen's root view is returned once it is resumed and has had a few frames to
        // lay out.
        return (activity.supportFragmentManager.findFragmentByTag("delete-profile-tag") as DeleteProfileFragment).requireView()
    }

    @Test
    fun deleteProfileReportsReasonsAndSignsOut() {
        val activity = readyMain(server)
        val root = openDeleteProfile(activity)
        AppHost.screenshot(activity, "delete-profile")
        val found = root.findViewById<CheckBox>(ViewIds.reasonFoundSomeone)
        found.isChecked = true
        // The details field shows only while found-someone is checked. Unchecking hides it and
        // leaves that reason out of the report.
        assertEquals(View.VISIBLE, root.findViewById<View>(ViewIds.reasonFoundSomeoneDetails).visibility)
        found.isChecked = false
        assertEquals(View.GONE, root.findViewById<View>(ViewIds.reasonFoundSomeoneDetails).visibility)
        root.findViewById<CheckBox>(ViewIds.reasonTooManyAds).isChecked = true
        root.findViewById<CheckBox>(ViewIds.otherReasonCheckBox).isChecked = true
        root.findViewById<EditText>(ViewIds.otherReasonInput).setText("Moving abroad")
        // Proceeding sends the report, deletes the profile and signs the user out.
        root.findViewById<Button>(ViewIds.proceedDeleteButton).performClick()

        AppHost.waitUntil { server.reports().isNotEmpty() }
        // The report joins the resource names of the checked reasons with "|", and the
        // other-reason text follows its checkbox name after "@".
        assertEquals(listOf("profile" to "${activity.resources.getResourceName(ViewIds.reasonTooManyAds)}|" +
                "${activity.resources.getResourceName(ViewIds.otherReasonCheckBox)}@Moving abroad"), server.reports())
        assertNull(FirebaseAuth.getInstance().currentUser)
        // After sign-out MainActivity starts onboarding again for a result.
        AppHost.waitUntil {
            shadowOf(activity).nextStartedActivityForResult?.intent?.component?.className == DatingOnboardingActivity::class.java.name
        }
        assertTrue(!AppHost.app.userDetails.hasKey("access_token"))
        // Local offers are cleared too. The dao is read through AppHost.offMain, off the main
        // thread, and polled until the list is empty.
        AppHost.waitUntil { AppHost.offMain { AppHost.app.datingDao.getAllOffers() }.isEmpty() }
    }

    @Test
    fun deleteProfileEditSubscribeAndBoostButtons() {
        // anna is registered here first so that giveItems has a user to give to before readyMain
        // logs in.
        server.registerUser("anna", "Anna", 1, 30, 60.17, 24.94)
        server.giveItems("anna", 2, 1)
        val activity = readyMain(server)

        // Not enough matches → boost, with a boost owned: the boost starts on the server.
        var root = openDeleteProfile(activity)
        root.findViewById<CheckBox>(ViewIds.reasonNotEnoughMatches).isChecked = true
        root.findViewById<Button>(ViewIds.boostButton).performClick()
        // Pressing boost closes the delete screen before the boost reaches the server.
        AppHost.waitUntil { activity.supportFragmentManager.findFragmentByTag("delete-profile-tag") == null }
        // The boost endpoint answers the literal text null until a boost is active for anna.
        AppHost.waitUntil(30) { serverGet(server, "/profile/boost", "anna").second != "null" }

        // Too many ads → subscribe: billing answers unpaid, nothing is owned, the screen closes.
        root = openDeleteProfile(activity)
        root.findViewById<CheckBox>(ViewIds.reasonTooManyAds).isChecked = true
        root.findViewById<Button>(ViewIds.subscribeButton).performClick()
        AppHost.waitUntil { activity.supportFragmentManager.findFragmentByTag("delete-profile-tag") == null }
        // Billing answers unpaid, so no subscription becomes active and the user stays signed in.
        assertTrue(!AppHost.app.userDetails.isSubscriptionActive())
        assertNotNull(FirebaseAuth.getInstance().currentUser)

        // Profile issue → edit profile: the wizard opens on its sixth page.
        root = openDeleteProfile(activity)
        root.findViewById<CheckBox>(ViewIds.reasonProfileIssue).isChecked = true
        root.findViewById<Button>(ViewIds.editProfileButton).performClick()
        resumed(activity, "update_details_fragment")
        // Index 5 is the wizard's sixth page.
        assertEquals(5, wizardPage(activity.supportFragmentManager.findFragmentByTag("update_details_fragment")!!))
        assertNull(activity.supportFragmentManager.findFragmentByTag("delete-profile-tag"))
    }

    private fun matchesIcon(activity: MainActivity) =
        activity.findViewById<androidx.appcompat.widget.Toolbar>(ViewIds.toolbar).menu.findItem(ViewIds.matches).actionView!!

    private fun guideTitle(activity: MainActivity): String? =
        activity.findViewById<TextView>(ViewIds.guideTitle).takeIf { it.visibility == View.VISIBLE }?.text?.toString()

    /** The first action's highlight sits centred over the view [target] (horizontally, on screen). */
    private fun assertHighlightOver(activity: MainActivity, target: View) {
        // Settles before requesting layout, so the highlight is already visible before it is
        // measured.
        settle()
        // A layout pass (any view change makes one) places the highlight by its measured width.
        activity.window.decorView.requestLayout()
        settle()
        val highlight = activity.findViewById<View>(ViewIds.guideFirstActionHighlight)
        assertEquals(View.VISIBLE, highlight.visibility)
        val h = IntArray(2).also { highlight.getLocationOnScreen(it) }
        val t = IntArray(2).also { target.getLocationOnScreen(it) }
        // The highlight's left edge should sit at the target's centre minus half the highlight's
        // width, and no further left than 0. For example, a target at x=500 with width 100 and a
        // highlight 200 wide gives 500 + 50 − 100 = 450. A 2 px tolerance covers rounding.
        val expected = (t[0] + target.width / 2 - highlight.width / 2).coerceAtLeast(0)
        assertTrue("highlight at ${h[0]}, target centre gives $expected", abs(h[0] - expected) <= 2)
    }

    @Test
    fun offerStackGuidesShowOverTheirButtonsAndGoOnTheirSwipes() {
        val activity = readyMain(server)
        val stack = activity.supportFragmentManager.findFragmentByTag("main_fragment") as OfferStackFragment
        val root = stack.requireView()
        AppHost.waitUntil { guideTitle(activity) == activity.getString(StringIds.nopeGuideTitle) }
        // The guide card on top of the stack has the guide's name as its offer id.
        assertEquals(MainActivity.Guide.NOPE_GUIDE.name, stack.currentOffer?.offerId)
        assertEquals(activity.getString(StringIds.nopeGuideAction), activity.findViewById<TextView>(ViewIds.guideFirstActionTitle).text.toString())
        // NopeButtonFinder searches the content view for the button the highlight should cover.
        assertHighlightOver(activity, NopeButtonFinder(activity.findViewById(android.R.id.content))!!)
        AppHost.screenshot(activity, "guide-nope")

        // Liking the nope card is the wrong way: the card comes back and the guide stays.
        root.findViewById<ImageView>(ViewIds.likeButton).performClick()
        settle()
        // The guide card goes back on top after the wrong swipe, and the nope guide is still not
        // marked seen.
        AppHost.waitUntil { stack.currentOffer?.offerId == MainActivity.Guide.NOPE_GUIDE.name }
        assertTrue(!app.hasSeenGuide(MainActivity.Guide.NOPE_GUIDE))
        assertEquals(activity.getString(StringIds.nopeGuideTitle), guideTitle(activity))

        root.findViewById<ImageView>(ViewIds.nopeButton).performClick()
        // The right swipe marks the nope guide seen and brings the like guide's card.
        AppHost.waitUntil { guideTitle(activity) == activity.getString(StringIds.likeGuideTitle) }
        assertTrue(app.hasSeenGuide(MainActivity.Guide.NOPE_GUIDE))
        assertEquals(MainActivity.Guide.LIKE_GUIDE.name, stack.currentOffer?.offerId)
        assertHighlightOver(activity, LikeButtonFinder(activity.findViewById(android.R.id.content))!!)

        // The like guide's card liked: a practice match pops up, and over it the matches guide.
        root.findViewById<ImageView>(ViewIds.likeButton).performClick()
        // The practice match's fragment is tagged with the guide's name instead of a user id.
        resumed(activity, "match_fragment_LIKE_GUIDE")
        AppHost.waitUntil { guideTitle(activity) == activity.getString(StringIds.matchesGuideTitle) }
        assertTrue(app.hasSeenGuide(MainActivity.Guide.LIKE_GUIDE))
        AppHost.screenshot(activity, "guide-matches")

        // Opening the matches screen marks it seen; there the open-match guide shows.
        matchesIcon(activity).performClick()
        resumed(activity, "matches_fragment")
        // Opening the matches screen is what marks the matches guide seen.
        AppHost.waitUntil { app.hasSeenGuide(MainActivity.Guide.MATCHES_GUIDE) }
        AppHost.waitUntil { guideTitle(activity) == activity.getString(StringIds.openMatchGuideTitle) }
        assertTrue(activity.supportFragmentManager.findFragmentByTag("matches_fragment") is MatchesFragment)
        AppHost.screenshot(activity, "guide-open-match")
    }

    /**
     * The nine other guides: MainActivity's choice over the screen on top, for each guide the first not
     * seen, and the chat's send, the match's keep-swiping and the way back to the stack that end theirs;
     * then skip-guides.
     */
    @Test
    fun eachOtherGuideShowsOnItsScreenUntilSeen() {
        val activity = readyMain(server)
        val fm = activity.supportFragmentManager
        AppHost.waitUntil { guideTitle(activity) == activity.getString(StringIds.nopeGuideTitle) }
        val content = activity.findViewById<View>(android.R.id.content)
        fun firstUnseen(guide: MainActivity.Guide?) {
            // Clears all seen guides, then marks every guide declared before the given one as
            // seen, making it the first unseen in enum order. With null, takeWhile runs through
            // the whole enum, so every guide is marked seen.
            app.clearSeenGuides()
            MainActivity.Guide.values().takeWhile { it != guide }.forEach { app.markGuideSeen(it) }
        }
        fun assertShown(guide: MainActivity.Guide?) {
            val title = guide?.let { activity.getString(it.titleId) }
            // updateGuide is called on each poll so the choice is redone after the seen flags
            // change. A null guide expects the title to be hidden.
            AppHost.waitUntil(10) { activity.updateGuide(); settle(); guideTitle(activity) == title }
            // The guide's first action must find its view on screen, so the highlight has
            // something to cover.
            if (guide != null) assertNotNull(guide.name, guide.actions.first().findView(content))
        }
        // [first not seen, shown]: on the offer stack with a guide card on top.
        for ((unseen, shown) in listOf(MainActivity.Guide.REVERSE_GUIDE to MainActivity.Guide.REVERSE_GUIDE,
                MainActivity.Guide.EXTRA_GUIDE to MainActivity.Guide.EXTRA_GUIDE,
                MainActivity.Guide.MESSAGE_GUIDE to MainActivity.Guide.MESSAGE_GUIDE,
                MainActivity.Guide.KEEP_SWIPING_GUIDE to MainActivity.Guide.BOOST_GUIDE,
                MainActivity.Guide.OPEN_PROFILE_GUIDE to MainActivity.Guide.OPEN_PROFILE_GUIDE, null to null)) {
            firstUnseen(unseen)
            assertShown(shown)
        }

        // A new match pops up: the keep-swiping guide over it, ended by its button (back to the stack).
        firstUnseen(MainActivity.Guide.KEEP_SWIPING_GUIDE)
        // A match stored as NOT_SEEN makes the app pop up its match screen, tagged by the match
        // id.
        AppHost.offMain { app.datingDao.insertMatch(Match("ben", "Ben", 32, "", emptyList(), "", 1f, 0,
            java.util.Date(), ViewState.NOT_SEEN.ordinal, FetchType.OUT_OF_ORDER.ordinal)) }
        resumed(activity, "match_fragment_ben")
        assertShown(MainActivity.Guide.KEEP_SWIPING_GUIDE)
        AppHost.screenshot(activity, "guide-keep-swiping")
        fm.findFragmentByTag("match_fragment_ben")!!.requireView().findViewById<Button>(ViewIds.keepSwipingButton).performClick()
        // The keep-swiping button closes the match screen and returns to the stack, marking its
        // guide seen.
        resumed(activity, "main_fragment")
        assertTrue(app.hasSeenGuide(MainActivity.Guide.KEEP_SWIPING_GUIDE))
        assertShown(MainActivity.Guide.BOOST_GUIDE)

        // The chat: type, send, go back, each after the one before; sending ends the first two.
        activity.openConversation("ben")
        resumed(activity, "CONVERSATION_ben")
        // With everything before REVERSE_GUIDE seen, the chat has no guide left. The last pair
        // resets to type-message so the send below can end both chat guides.
        for ((unseen, shown) in listOf(MainActivity.Guide.TYPE_MESSAGE_GUIDE to MainActivity.Guide.TYPE_MESSAGE_GUIDE,
                MainActivity.Guide.SEND_MESSAGE_GUIDE to MainActivity.Guide.SEND_MESSAGE_GUIDE,
                MainActivity.Guide.GO_BACK_TO_OFFERS_GUIDE to MainActivity.Guide.GO_BACK_TO_OFFERS_GUIDE,
                MainActivity.Guide.REVERSE_GUIDE to null, MainActivity.Guide.TYPE_MESSAGE_GUIDE to MainActivity.Guide.TYPE_MESSAGE_GUIDE)) {
            firstUnseen(unseen)
            assertShown(shown)
        }
        val chat = fm.findFragmentByTag("CONVERSATION_ben")!!.requireView()
        chat.findViewById<EditText>(R.id.editText).setText("Hi Ben")
        chat.findViewById<View>(R.id.sendMessage).performClick()
        frames()
        // After sending, the type and send guides are seen, so the back-to-offers guide shows.
        assertEquals(activity.getString(StringIds.backToOffersGuideTitle), guideTitle(activity))
        AppHost.screenshot(activity, "guide-back-to-offers")
        // Its highlighted matches icon, tapped with the chat open, goes back to the stack.
        matchesIcon(activity).performClick()
        resumed(activity, "main_fragment")
        assertTrue(app.hasSeenGuide(MainActivity.Guide.GO_BACK_TO_OFFERS_GUIDE))
        assertShown(MainActivity.Guide.REVERSE_GUIDE)

        // Skip guides: every guide seen, the guide cards answered, the first real offer on top.
        activity.findViewById<CheckBox>(ViewIds.skipGuide).performClick()
        // Skipping answers every guide card with NOPE, which is polled through the dao off the
        // main thread.
        AppHost.waitUntil { AppHost.offMain { app.datingDao.getAllOffers() }
            .filter { it.offerCause == OfferCause.GUIDE.ordinal }.all { it.response == SwipeChoice.NOPE.ordinal } }
        assertTrue(MainActivity.Guide.values().all { app.hasSeenGuide(it) })
        // The guide is hidden and Ben, the first real offer, is on top of the stack.
        AppHost.waitUntil { guideTitle(activity) == null && (fm.findFragmentByTag("main_fragment") as OfferStackFragment).currentOffer?.name == "Ben" }
        AppHost.screenshot(activity, "guide-skipped")
    }

    private fun promptShown(activity: MainActivity) =
        activity.findViewById<View>(ViewIds.promptContainer).visibility == View.VISIBLE

    @Test
    fun promptBarVerifiesMailChangesItAndClosesForAnHour() {
        val activity = readyMain(server)
        // Installed, not an instant app: the install prompt does not apply; the unverified mail does.
        assertFalse(PromptStep.INSTALL_PROMPT.condition(activity))
        assertEquals(PromptStep.VERIFY_EMAIL_PROMPT, PromptStep.findFirstApplicable(activity))
        assertTrue(promptShown(activity))
        assertEquals(activity.getString(R.string.verify_email), activity.findViewById<TextView>(ViewIds.promptTitle).text.toString())
        AppHost.screenshot(activity, "prompt-verify-mail")

        // Verify while the server has no verified mail: the user is told to click the link.
        activity.findViewById<Button>(ViewIds.promptFirstButton).performClick()
        // The server has no verified mail, so the app only shows a toast asking the user to
        // verify, and the prompt stays.
        AppHost.waitUntil { ShadowToast.getTextOfLatestToast()?.startsWith("Verify your e-mail") == true }
        assertFalse(app.userDetails.getBoolean("mail_verified"))
        assertTrue(promptShown(activity))

        // Close: hidden for an hour, then back.
        activity.findViewById<ImageView>(ViewIds.promptClose).performClick()
        assertFalse(promptShown(activity))
        // Within the hour after closing, updatePrompt keeps the bar hidden.
        activity.updatePrompt()
        assertFalse(promptShown(activity))
        // Moving the last close to 61 minutes ago takes it past the hour, so the next update shows
        // the bar again.
        app.preferences.edit().putLong("last_prompt_at", System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(61)).apply()
        activity.updatePrompt()
        assertTrue(promptShown(activity))

        // Change mail: the wizard's e-mail page; leaving it sends the new address.
        activity.findViewById<Button>(ViewIds.promptSecondButton).performClick()
        resumed(activity, "update_details_fragment")
        val wizard = activity.supportFragmentManager.findFragmentByTag("update_details_fragment")!!
        assertFalse(promptShown(activity))
        assertEquals(2, wizardPage(wizard))
        frames(10)
        AppHost.screenshot(activity, "prompt-change-mail")
        page<EmailItem>(wizard).findViewById<EditText>(ViewIds.editText).setText("anna@example.com")
        page<EmailItem>(wizard).findViewById<Button>(ViewIds.closeButton).performClick()
        frames()
        // Four back presses step back from the pages after e-mail and leave the wizard, which
        // schedules the update work.
        repeat(4) { activity.onBackPressed(); frames() }
        AppHost.waitUntil { activity.supportFragmentManager.findFragmentByTag("update_details_fragment") == null }
        AppHost.waitUntil(30) { AppHost.workStates("update").isNotEmpty() }
        AppHost.awaitWork("update")
        assertEquals("anna@example.com", app.userDetails.getString("email"))

        // The user clicks the link: the server answers verified, the prompt goes.
        server.verifyMail("anna")
        // The bar is shown again once the wizard is gone; the mail is still unverified locally.
        AppHost.waitUntil { promptShown(activity) }
        // With the server now answering verified, the first button stores mail_verified and
        // removes the prompt.
        activity.findViewById<Button>(ViewIds.promptFirstButton).performClick()
        AppHost.waitUntil { app.userDetails.getBoolean("mail_verified") }
        frames()
        assertFalse(promptShown(activity))
        // No prompt step applies any more.
        assertNull(PromptStep.findFirstApplicable(activity))
    }

    @Test
    fun helpTermsAndPrivacyMenuItemsStartTheirPages() {
        val activity = readyMain(server)
        val started = shadowOf(activity)
        // Drains the activities started during setup, so each nextStartedActivity below belongs to
        // one menu tap.
        while (started.nextStartedActivity != null) { }

        tapMenu(activity, ViewIds.helpMenuItem)
        val help = started.nextStartedActivity
        assertEquals(DatingOnboardingActivity::class.java.name, help.component?.className)
        // Help opens the onboarding activity with pages flag 3 rather than the full set of help
        // pages.
        assertEquals(3, help.getIntExtra("pages_flags", 0))

        tapMenu(activity, ViewIds.termsMenuItem)
        val terms = started.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, terms.action)
        // Both legal links are built from the same argument and differ only in their url template.
        assertEquals(activity.getString(StringIds.termsUrl, activity.getString(StringIds.legalUrlArgument)), terms.dataString)

        tapMenu(activity, ViewIds.privacyMenuItem)
        val privacy = started.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, privacy.action)
        assertEquals(activity.getString(StringIds.privacyUrl, activity.getString(StringIds.legalUrlArgument)), privacy.dataString)
        assertTrue(terms.dataString != privacy.dataString)
    }

    @Test
    fun ratingDialogAfterALikeFromTheThirdDay() {
        server.registerUser("carl", "Carl", 0, 33, 60.18, 24.96)
        server.registerUser("dave", "Dave", 0, 34, 60.18, 24.97)
        val activity = readyMain(server)
        val stack = activity.supportFragmentManager.findFragmentByTag("main_fragment") as OfferStackFragment
        // Skip the guide cards.
        activity.findViewById<android.widget.CheckBox>(ViewIds.skipGuide).isChecked = true
        AppHost.waitUntil(20) { stack.currentOffer?.let { it.offerCause != OfferCause.GUIDE.ordinal } == true }

        // Installed a day ago: a like shows no rating dialog.
        app.preferences.edit().putLong("installed_at_ms", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1)).apply()
        val first = stack.currentOffer!!.offerId
        stack.requireView().findViewById<ImageView>(ViewIds.likeButton).performClick()
        // The like has been handled once another offer is on top; the work and frames that follow
        // let any dialog appear.
        AppHost.waitUntil { stack.currentOffer?.offerId != first }
        AppHost.awaitWork()
        frames()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        // Four days: the next like shows it, once; five stars open the store page.
        app.preferences.edit().putLong("installed_at_ms", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(4)).apply()
        val second = stack.currentOffer!!.offerId
        stack.requireView().findViewById<ImageView>(ViewIds.likeButton).performClick()
        AppHost.waitUntil { ShadowAlertDialog.getLatestAlertDialog() is RatingDialog }
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as RatingDialog
        assertTrue(dialog.isShowing)
        AppHost.screenshot(activity, "rating-dialog")
        // rating_shown is set as soon as the dialog shows, so it is not offered again while the
        // flag is set.
        assertTrue(app.preferences.getBoolean("rating_shown", false))
        dialog.ratingBar.rating = 5f
        // Five stars open the store page, started through the application context.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        frames()
        val store = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals(activity.getString(StringIds.playStoreUrl, app.packageName), store.dataString)
        AppHost.waitUntil { stack.currentOffer?.offerId != second }

        // A low rating asks for feedback instead (shown again only after the flag is cleared).
        app.preferences.edit().putBoolean("rating_shown", false).apply()
        stack.requireView().findViewById<ImageView>(ViewIds.likeButton).performClick()
        // The latest dialog must be a new RatingDialog, not the first one, which is still the
        // latest until the new one appears.
        AppHost.waitUntil { ShadowAlertDialog.getLatestAlertDialog().let { it is RatingDialog && it !== dialog } }
        val low = ShadowAlertDialog.getLatestAlertDialog() as RatingDialog
        low.ratingBar.rating = 2f
        low.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        frames()
        // A low rating opens a feedback form as a plain AlertDialog instead of the store page.
        val form = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(form !is RatingDialog && form.isShowing)
        assertEquals(activity.getString(R.string.rating_feedback_title), shadowOf(form).title.toString())
        (ProfileJobs.allViews(form.window!!.decorView).first { it is EditText } as EditText).setText("More people nearby")
        // Sending writes the feedback into the app's log history, which the line below searches.
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        frames()
        // a copy (toArray checks no concurrent change): the app's workers go on adding to the log while it is read
        assertTrue(AppLog.logHistory.toTypedArray().any { it.contains("rating feedback: More people nearby") })
    }
}
