/*
 * Exercises the feedback survey that the dashboard offers: the intro sheet, SurveyActivity's four
 * pages, the answers stored on the server and the store offer. dashboard signs in, records
 * food-logged summary launches through SurveyConditionsValidationManager and builds HomeActivity.
 * It then waits for a resumed DashboardFragment and advances the clock 6 s, past the dashboard's 5
 * s wait. shown waits for a sheet in a fragment's child manager. pageView lays out the pager until
 * a page's fragment has its view. The tests call SurveyConditionsValidationManager directly around
 * the UI and check shouldLaunchSeekSurvey.
 */
package com.caltabex.hint.settings

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2
import com.caltabex.hint.R
import com.caltabex.hint.home.dashboard.ui.DashboardFragment
import com.caltabex.hint.home.ui.HomeActivity
import com.caltabex.hint.login.server.AccessTokenManager
import com.caltabex.hint.questionnaire.survey.SurveyConditionsValidationManager
import com.caltabex.hint.questionnaire.survey.ui.SurveyActivity
import com.caltabex.hint.questionnaire.survey.ui.fragments.SeekSurveyCompletedFragment
import com.caltabex.hint.questionnaire.survey.ui.fragments.SeekSurveyIntroFragment
import com.caltabex.hint.questionnaire.survey.ui.fragments.SeekSurveyPlaystoreFragment
import com.caltabex.hint.testing.AppTestSupport
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The dashboard offers the feedback survey; answers go to the server; the store page is offered. */
@RunWith(RobolectricTestRunner::class)
class SurveyTest {

    /**
     * A getter, so each use reads the application of the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /** Signs in, counts [loggedMeals] food-logged summaries and opens the dashboard for its 5 s wait. */
    private fun dashboard(email: String, loggedMeals: Int): Pair<HomeActivity, DashboardFragment> {
        // Signs in first, so the launches recorded next are counted for this user's session.
        AppTestSupport.signInWithProfile(app, email)
        // Each call counts one food-logged summary launch, the figure the survey offer checks
        // against its minimum.
        repeat(loggedMeals) { SurveyConditionsValidationManager.logFoodLoggedSummaryLaunch() }
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val navigation = home.findViewById<BottomNavigationView>(R.id.home_activity_bottom_navigation)
        AppTestSupport.idleUntil { navigation.visibility == View.VISIBLE }
        // The dashboard must be resumed before its 5 s wait starts, so the clock is advanced only
        // after this.
        AppTestSupport.idleUntil { home.supportFragmentManager.fragments.any { it is DashboardFragment && it.isResumed } }
        // 6 s is 1 s past the dashboard's 5 s wait, so whatever it shows at the end of the wait
        // has been posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        // single() fails the test unless exactly one DashboardFragment is attached.
        return home to home.supportFragmentManager.fragments.filterIsInstance<DashboardFragment>().single()
    }

    /**
     * Each pass advances the clock 200 ms so the sheet's transaction and animation can run. The
     * wait ends once a fragment of the class has a view, and that one instance is returned.
     */
    private fun <T : Fragment> shown(host: Fragment, sheet: Class<T>): T {
        AppTestSupport.idleUntil {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            host.childFragmentManager.fragments.any { sheet.isInstance(it) && it.view != null }
        }
        return host.childFragmentManager.fragments.filterIsInstance(sheet).single()
    }

    @Test
    fun notSatisfiedAnswersTheSurveyFromLocationOne() {
        // Three logged meals meet the minimum of 3, so the dashboard shows the intro sheet by
        // itself.
        val (home, dash) = dashboard("survey@example.com", 3)
        // "No" on the intro sheet starts SurveyActivity, which is built from the started intent.
        shown(dash, SeekSurveyIntroFragment::class.java).requireView().findViewById<View>(R.id.fragment_seek_survey_initial_no).performClick()
        val survey = Robolectric.buildActivity(SurveyActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        val next = survey.findViewById<View>(R.id.activity_survey_next)
        // The Next button appears once the questionnaire has loaded.
        AppTestSupport.idleUntil { next.visibility == View.VISIBLE }
        val pager = survey.findViewById<ViewPager2>(R.id.activity_survey_view_pager)
        assertEquals("Help us improve", survey.findViewById<TextView>(R.id.activity_survey_title).text.toString())
        // Four pages, one for each question kind named below.
        assertEquals(4, pager.adapter!!.itemCount)
        // 1: one choice; 2: the scale keeps its default; 3: several choices; 4: free text.
        pageView(survey, 0).findViewById<View>(R.id.questionnaire_four_options_toggle_2).performClick()
        // Next moves the pager on once page 0 has its answer.
        next.performClick()
        // Waits until page 1 is shown and settled; its scale is left untouched, so the stored
        // value is the default.
        pageView(survey, 1)
        next.performClick()
        // The pager is on page 2, so Next moved on from the untouched scale.
        assertEquals(2, pager.currentItem)
        // Two toggles on the multiple-choice page both count, which the stored "More recipes, More
        // workouts" confirms.
        pageView(survey, 2).findViewById<View>(R.id.questionnaire_four_options_toggle_1).performClick()
        pageView(survey, 2).findViewById<View>(R.id.questionnaire_four_options_toggle_2).performClick()
        next.performClick()
        assertEquals(3, pager.currentItem)
        pageView(survey, 3).findViewById<EditText>(R.id.fragment_questionnaire_free_input_text).setText("More soups")
        next.performClick()
        // The thank-you fragment appears once the answers are submitted.
        AppTestSupport.idleUntil { survey.supportFragmentManager.fragments.any { it is SeekSurveyCompletedFragment } }

        // Reads the stored response back from the server with the signed-in user's token.
        val stored = AppTestSupport.call("GET", "/api/questionnaire/response/1", token = AccessTokenManager.getUserAccessToken(app))!!
        // Flattens every section's questions into a map from question id to its answers, joined
        // with ", ".
        val answers = stored.getAsJsonObject("data").getAsJsonArray("sections").flatMap { it.asJsonObject.getAsJsonArray("questions") }
            .associate { it.asJsonObject.get("id").asInt to it.asJsonObject.getAsJsonArray("userAnswerResponses").joinToString { a -> a.asString } }
        assertEquals("[It is okay]", answers[101])
        assertEquals("[8.0]", answers[102])
        assertEquals("[More recipes, More workouts]", answers[103])
        assertEquals("[More soups]", answers[104])
        // The thank-you sheet closes the survey after 3 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        // The thank-you sheet's 3 s delay has passed, so the survey is finishing.
        assertTrue(survey.isFinishing)
    }

    /** Lets the pager lay out and scroll (its frames need the clock to run) until page [position] has its view. */
    private fun pageView(survey: SurveyActivity, position: Int): View {
        // ViewPager2 tags each page fragment "f" plus its item id, which is the position for the
        // default ids. The wait lays the pager out at 1080 by 1600 until that fragment has a view
        // and scrolling has stopped.
        val pager = survey.findViewById<ViewPager2>(R.id.activity_survey_view_pager)
        val size = { px: Int -> View.MeasureSpec.makeMeasureSpec(px, View.MeasureSpec.EXACTLY) }
        AppTestSupport.idleUntil {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            pager.measure(size(1080), size(1600)); pager.layout(0, 0, 1080, 1600)
            // A page that is only mid-scroll is not accepted, so clicks land on a settled page.
            survey.supportFragmentManager.findFragmentByTag("f$position")?.view != null && pager.scrollState == ViewPager2.SCROLL_STATE_IDLE
        }
        return survey.supportFragmentManager.findFragmentByTag("f$position")!!.requireView()
    }

    @Test
    fun satisfiedUserIsOfferedTheStoreAndTheOfferDoesNotComeBack() {
        // Too few logged meals for remote config's minimum (3): nothing is offered yet.
        AppTestSupport.startHost()
        // Two launches are below the minimum of 3, so shouldLaunchSeekSurvey is false before the
        // dashboard opens.
        repeat(2) { SurveyConditionsValidationManager.logFoodLoggedSummaryLaunch() }
        assertFalse(SurveyConditionsValidationManager.shouldLaunchSeekSurvey())
        val (home, dash) = dashboard("store@example.com", 1)
        // The offer from the dashboard is test 1's path; here the sheet is shown as the dashboard shows it.
        SeekSurveyIntroFragment().show(dash.childFragmentManager, null)
        // "Yes" on the intro leads to the store sheet instead of the survey.
        shown(dash, SeekSurveyIntroFragment::class.java).requireView().findViewById<View>(R.id.fragment_seek_survey_initial_yes).performClick()
        shown(dash, SeekSurveyPlaystoreFragment::class.java).requireView().findViewById<View>(R.id.fragment_playstore_seek_survey_yes).performClick()
        // The store sheet's "yes" starts an ACTION_VIEW intent for the app's market page.
        val store = shadowOf(home).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("market://details?id=com.caltabex.hint", store.dataString)

        // Once offered, it is frozen, and coming back to the app keeps it so.
        SurveyConditionsValidationManager.onApplicationResumed()
        // After the offer, even an application resume keeps shouldLaunchSeekSurvey false.
        assertFalse(SurveyConditionsValidationManager.shouldLaunchSeekSurvey())
    }
}
