/*
 * Drives the onboarding activity and the registration wizard under Robolectric, against a local
 * DatingServer that AppHost starts. The first test launches MainActivity signed out and captures
 * the onboarding request it starts for a result. It builds the onboarding activity from that
 * intent, checks its pages and buttons, and feeds cancelled results back to both activities. The
 * second test signs in and walks the wizard page by page. It then reads what the server stored
 * from the login answer. Both tests share the server field, which is stopped in @After after all
 * queued WorkManager work is cancelled.
 */
package fi.jalriria.localdating

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.viewpager2.widget.ViewPager2
import app.terms.AgeRangeItem
import app.terms.AgeSliderItem
import app.terms.TermsScreen
import com.firebase.ui.auth.StandInSignInActivity
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import fi.jalriria.localdating.ProfileJobs.page
import fi.jalriria.localdating.ProfileJobs.pick
import fi.jalriria.localdating.ProfileJobs.picture
import fi.jalriria.localdating.ProfileJobs.serverGet
import fi.jalriria.localdating.ProfileJobs.serverProfile
import fi.jalriria.localdating.ProfileJobs.wizardPage
import fi.jalriria.localdating.pages.PhotoPage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import resources.StringIds
import resources.ViewIds
import server.DatingServer
import terms.BirthDateItem
import terms.DescriptionItem
import terms.EmailItem
import terms.NameItem
import terms.ToggleItem
import java.util.Calendar

/** The onboarding pages and login buttons, and the registration wizard. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [SkinToneFaceDetector::class])
class OnboardingJobsTest {

    private var server: DatingServer? = null

    @After
    fun stop() {
        // Work left queued would run against the next test's app (WorkManager outlives it).
        androidx.work.WorkManager.getInstance(AppHost.app).cancelAllWork().result.get()
        // Stopping the server comes after cancelling the work, so that no worker is cut off
        // mid-request.
        server?.stop()
    }

    /**
     * Starts MainActivity with the package's launcher intent, as a tap on the home screen icon
     * would; setup() runs it through create, start and resume.
     */
    private fun launch(): MainActivity {
        val app = AppHost.app
        return Robolectric.buildActivity(MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().get()
    }

    private fun onboardingRequest(main: MainActivity): org.robolectric.shadows.ShadowActivity.IntentForResult {
        var request: org.robolectric.shadows.ShadowActivity.IntentForResult? = null
        // nextStartedActivityForResult removes the request from the shadow's queue, so it is
        // polled until MainActivity has started something; each call consumes one request.
        AppHost.waitUntil { request = shadowOf(main).nextStartedActivityForResult; request != null }
        return request!!
    }

    @Test
    fun onboardingPagesLoginOptionsAndHelpPages() {
        server = AppHost.start()
        val main = launch()
        val request = onboardingRequest(main)
        assertEquals(DatingOnboardingActivity::class.java.name, request.intent.component?.className)
        assertEquals(17390, request.requestCode)

        // The onboarding activity is built from the very intent MainActivity sent, so it sees the
        // same extras the app chose.
        val onboarding = Robolectric.buildActivity(DatingOnboardingActivity::class.java, request.intent).setup().get()
        AppHost.idle()
        AppHost.screenshot(onboarding, "onboarding-pages")
        val pager = onboarding.findViewById<ViewPager2>(ViewIds.onboardingPager)
        // Four pages for a signed-out user; the help variant below holds nine.
        assertEquals(4, pager.adapter!!.itemCount)
        // Not signed in: no way out but the login buttons.
        assertEquals(View.GONE, onboarding.findViewById<View>(ViewIds.cancel).visibility)
        val first = onboarding.findViewById<Button>(ViewIds.firstButton)
        val second = onboarding.findViewById<Button>(ViewIds.secondButton)
        assertEquals(onboarding.getString(StringIds.loginWithEmail), first.text.toString())
        assertEquals(onboarding.getString(StringIds.otherLoginOptions), second.text.toString())
        // The config prefers Facebook: its button leads, and it stays among the other options.
        FirebaseRemoteConfig.getInstance().overrideValue("preferred_default_login", "FB")
        // Index 2 is the third page.
        pager.currentItem = 2
        AppHost.idle()
        assertEquals(View.VISIBLE, first.visibility)
        assertEquals(onboarding.getString(StringIds.loginWithFacebook), first.text.toString())

        // The user leaves the sign-in screen of "other options" without signing in: onboarding stays.
        second.performClick()
        val other = ProfileJobs.startedForResult(onboarding) { it.component?.className == StandInSignInActivity::class.java.name }
        // The providers list given to the sign-in screen still includes facebook, even though its
        // button already leads.
        assertTrue(other.intent.getStringArrayListExtra(StandInSignInActivity.EXTRA_PROVIDERS)!!.contains("facebook"))
        // A cancelled answer with no data stands for the user backing out of the sign-in screen.
        shadowOf(onboarding).receiveResult(other.intent, Activity.RESULT_CANCELED, null)
        AppHost.idle()
        assertFalse(onboarding.isFinishing)
        // The default login button's sign-in and MainActivity's login on its result: AccountJobsTest.

        // Onboarding left without signing in closes the app.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        AppHost.idle()
        assertTrue(main.isFinishing)

        // Opened as help (all page flags) by a signed-in user: nine pages, premium buttons, and cancel.
        AppHost.signIn("anna")
        // startPage 4 with paginate off opens the help variant directly on a premium page, whose
        // first button offers super likes.
        val help = Robolectric.buildActivity(DatingOnboardingActivity::class.java,
            DatingOnboardingActivity.newIntent(AppHost.app, startPage = 4, paginate = false)).setup().get()
        AppHost.idle()
        AppHost.screenshot(help, "onboarding-premium-page")
        assertEquals(9, help.findViewById<ViewPager2>(ViewIds.onboardingPager).adapter!!.itemCount)
        assertEquals(help.getString(StringIds.buySuperLikes), help.findViewById<Button>(ViewIds.firstButton).text.toString())
        val cancel = help.findViewById<View>(ViewIds.cancel)
        assertEquals(View.VISIBLE, cancel.visibility)
        cancel.performClick()
        // Cancel finishes the activity with RESULT_CANCELED rather than leaving it open.
        assertTrue(help.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(help).resultCode)

        // Opened with no page flags: an empty pager without buttons.
        val empty = Robolectric.buildActivity(DatingOnboardingActivity::class.java,
            DatingOnboardingActivity.newIntent(AppHost.app, pagesFlags = 0)).setup().get()
        // With pagesFlags 0 no page is built, and the first button stays hidden.
        assertEquals(View.GONE, empty.findViewById<View>(ViewIds.firstButton).visibility)
    }

    @Test
    fun registrationWizardPageByPageRegistersTheUser() {
        // The local val is also stored in the field, so @After stops this server even though the
        // test body uses the local name.
        val server = AppHost.start().also { server = it }
        val app = AppHost.app
        // Storage permission is needed by the photo page, which writes camera files.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Clears FileProvider's static roots, which the previous test's cache folder would
        // otherwise keep in place.
        ProfileJobs.forgetFileProviderRoots()
        AppHost.signIn("anna")
        AppHost.locate(60.17, 24.94)
        val activity = launch()
        // Signed in but not registered on the server, so MainActivity shows the register fragment;
        // it may take up to 30 seconds to resume.
        AppHost.waitUntil(30) { activity.supportFragmentManager.findFragmentByTag("register_fragment")?.isResumed == true }
        val wizard = activity.supportFragmentManager.findFragmentByTag("register_fragment") as RegisterFragment
        AppHost.idle()
        AppHost.screenshot(activity, "wizard-name")
        // The close button is how each page moves forward; every step below checks the pager index
        // afterwards to see whether the page let the user go.
        fun close(view: View) { view.findViewById<Button>(ViewIds.closeButton).performClick(); AppHost.idle() }

        // Name: an empty name is refused.
        val name = page<NameItem>(wizard)
        // With an empty name the page sets an error on the field and the wizard stays on index 0.
        close(name)
        assertNotNull(name.findViewById<EditText>(ViewIds.editText).error)
        assertEquals(0, wizardPage(wizard))
        name.findViewById<EditText>(ViewIds.editText).setText("Anna")
        close(name)
        assertEquals(1, wizardPage(wizard))

        // Birth date: leaving without one opens the picker.
        val birth = page<BirthDateItem>(wizard)
        // Closing with no date opens the date picker, tagged birth_date_picker in the wizard's
        // child fragment manager, instead of moving on.
        close(birth)
        assertEquals(1, wizardPage(wizard))
        val picker = wizard.childFragmentManager.findFragmentByTag("birth_date_picker") as DialogFragment
        (picker.dialog as DatePickerDialog).apply {
            // updateDate only sets the picker's value; the positive button is what hands it to the
            // page.
            updateDate(1995, Calendar.JUNE, 15)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        AppHost.idle()
        close(birth)
        assertEquals(2, wizardPage(wizard))
        // Back and forward again: the stored date is kept and shown.
        wizard.requireView().findViewById<View>(ViewIds.back).performClick()
        AppHost.idle()
        assertEquals(1, wizardPage(wizard))
        assertTrue(page<BirthDateItem>(wizard).findViewById<TextView>(ViewIds.dateText).text.contains("1995"))
        close(page<BirthDateItem>(wizard))
        assertEquals(2, wizardPage(wizard))

        val email = page<EmailItem>(wizard)
        email.findViewById<EditText>(ViewIds.editText).setText("anna@example.com")
        email.findViewById<CheckBox>(ViewIds.checkBox).isChecked = true
        close(email)
        assertEquals(3, wizardPage(wizard))

        // Photos: the page asks for one at once; a picture with no face is refused and asked again.
        pick(activity, picture("landscape", false))
        AppHost.waitUntil(30) { app.userDetails.getCandidates("profile_images_candidates")?.firstOrNull()?.valid == false }
        AppHost.screenshot(activity, "wizard-photo-no-face")
        // The action button refuses an invalid photo and leaves the wizard on index 3.
        page<PhotoPage>(wizard).findViewById<Button>(ViewIds.actionButton).performClick()
        AppHost.idle()
        assertEquals(3, wizardPage(wizard))
        // The face picture's oval is skin-coloured, so the detector counts a face and the
        // candidate turns valid.
        pick(activity, picture("face", true))
        AppHost.waitUntil(30) { app.userDetails.getCandidates("profile_images_candidates")?.firstOrNull()?.valid == true }
        AppHost.screenshot(activity, "wizard-photo-face")
        page<PhotoPage>(wizard).findViewById<Button>(ViewIds.actionButton).performClick()
        AppHost.idle()
        assertEquals(4, wizardPage(wizard))

        val description = page<DescriptionItem>(wizard)
        description.findViewById<EditText>(ViewIds.editText).setText("Likes hiking")
        close(description)
        assertEquals(5, wizardPage(wizard))

        // Two pages use ToggleItem, so the title picks the gender page. Its second button is the
        // answer stored as FEMALE, as the profile check at the end shows.
        page<ToggleItem>(wizard) { it.findViewById<TextView>(ViewIds.title).text == activity.getString(StringIds.is_man) }
            .findViewById<Button>(ViewIds.secondButton).performClick()
        AppHost.idle()
        assertEquals(6, wizardPage(wizard))

        // Age range: pins let go closer than the least gap (8 years) are pulled apart.
        val ageRange = page<AgeRangeItem>(wizard)
        val bar = ageRange.findViewById<ReleaseListenerRangeBar>(ViewIds.rangeBar)
        // The bar's indices are ages counted from 18, so indices 7 and 9 stand for 25 and 27, a
        // gap of only 2 years.
        bar.setRangePinsByIndices(7, 9) // 25..27
        // A bare ACTION_UP is taken as the user letting go of the pins, and that release starts
        // the pull-apart.
        bar.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
        // 25 frames of 16 ms each come to 400 ms, enough for the 300 ms animation to finish.
        ProfileJobs.frames(25) // the pins move in a 300 ms animation
        // The left pin stays at 25 and the right one is pushed to 25 + 8 = 33.
        assertEquals(25, 18 + bar.leftIndex)
        assertEquals(33, 18 + bar.rightIndex)
        AppHost.screenshot(activity, "wizard-age-range")
        close(ageRange)
        assertEquals(7, wizardPage(wizard))

        // The first button on the interested-in-men page stores MALE as the wanted gender, which
        // shows up as config gender_id below.
        page<ToggleItem>(wizard) { it.findViewById<TextView>(ViewIds.title).text == activity.getString(StringIds.interested_in_man) }
            .findViewById<Button>(ViewIds.firstButton).performClick()
        AppHost.idle()
        assertEquals(8, wizardPage(wizard))

        val distance = page<AgeSliderItem>(wizard)
        // The final check compares the server's distance with the app's stored distance_max rather
        // than with this raw progress value.
        distance.findViewById<SeekBar>(ViewIds.seekBar).progress = 43
        close(distance)
        assertEquals(9, wizardPage(wizard))

        // Terms not accepted: back instead of accepting registers nothing.
        activity.onBackPressed()
        AppHost.idle()
        assertEquals(8, wizardPage(wizard))
        assertTrue(AppHost.workStates("register").isEmpty())
        close(page<AgeSliderItem>(wizard))
        AppHost.screenshot(activity, "wizard-terms")
        // Closing the terms page accepts them, which stores accept_terms and starts registration.
        close(page<TermsScreen>(wizard))
        assertTrue(app.userDetails.getBoolean("accept_terms"))

        // Registration is done once the access token is stored. awaitWork then lets the remaining
        // uploads finish before the server is queried.
        AppHost.waitUntil(40) { app.userDetails.hasKey("access_token") }
        AppHost.awaitWork()
        // serverProfile logs in as anna and returns match_configuration, which holds the search
        // settings and, under profile, the user's own data.
        val config = serverProfile(server, "anna")
        val profile = config.getAsJsonObject("profile")
        assertEquals("Anna", profile["name"].asString)
        assertEquals("Likes hiking", profile["description"].asString)
        assertEquals(Gender.FEMALE.ordinal, profile["gender_id"].asInt)
        assertEquals(Gender.MALE.ordinal, config["gender_id"].asInt)
        assertEquals(25, config["min_age"].asInt)
        assertEquals(33, config["max_age"].asInt)
        assertEquals(app.userDetails.getFloat("distance_max"), config["distance"].asFloat, 0.0001f)
        val born = Calendar.getInstance().apply { set(1995, Calendar.JUNE, 15) }
        val now = Calendar.getInstance()
        // The age drops by one while this year's birthday has not yet come. For example, a run in
        // year Y before the day of the year of June 15 gives Y − 1995 − 1.
        val age = now.get(Calendar.YEAR) - 1995 - if (now.get(Calendar.DAY_OF_YEAR) < born.get(Calendar.DAY_OF_YEAR)) 1 else 0
        assertEquals(age, profile["age"].asInt)
        val photo = profile["photo"].asString
        // The profile's photo id must be served by the server with status 200, proving the upload
        // arrived.
        assertEquals(200, serverGet(server, "/photo/$photo").first)
        // Only one photo was picked, and it became the main photo, so the extra photos list is
        // empty.
        assertNull(profile["photos"].asJsonArray.firstOrNull())
    }
}
