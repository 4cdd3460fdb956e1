/*
 * Runs DietSummaryActivity against the server replacement and checks its numbers against the
 * server's own diet summary for the same day, and whether the guardrail overlay covers the screen.
 * Each test signs in a new user, then reaches the screen from the dashboard's today section, from
 * a quick action, or by building it directly. It waits on the main looper with idleUntil before
 * reading any text. The subscription status is fetched with PurchasesManager.init, and the test
 * waits for it to settle before the activity is built, so an unpaid user gets the overlay and a
 * paid one does not.
 */
package com.caltabex.hint.summaries

import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.caltabex.hint.R
import com.caltabex.hint.billing.PurchasesManager
import com.caltabex.hint.dietsummary.ui.DietSummaryActivity
import com.caltabex.hint.guardrail.GuardrailOverlayFragment
import com.caltabex.hint.testing.AppTestSupport
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The diet summary of today's logs against the goals, behind the diet-summary guardrail. */
@RunWith(RobolectricTestRunner::class)
class DietSummaryTest {

    /**
     * True when any fragment attached to the activity's own support fragment manager is a
     * GuardrailOverlayFragment; fragments nested inside other fragments are not looked at.
     */
    private fun hasGuardrail(activity: DietSummaryActivity) =
        activity.supportFragmentManager.fragments.any { it is GuardrailOverlayFragment }

    @Test
    fun todaySectionOpensDietSummaryOfTodaysLogsBehindGuardrail() {
        // userWithLogs posts two breakfast recipes, two water entries and two workouts dated
        // today, so the day's calories come out above zero.
        val login = SummariesSupport.userWithLogs("diet@example.com")
        // An unpaid user: the subscription status is fetched again, so no earlier test's status stays.
        PurchasesManager.init(login.accessToken!!, true)
        // Scrolls the dashboard list until the calories container exists, clicks it, and takes the
        // intent that home started for DietSummaryActivity, skipping any other started intents.
        val intent = SummariesSupport.tapOnDashboard(R.id.total_calories_progress_container, DietSummaryActivity::class.java)
        // The activity is built only after the fetched status says unpaid, so its guardrail
        // decision does not see a status left from an earlier fetch.
        AppTestSupport.idleUntil { !PurchasesManager.hasActiveSubscription() }
        val activity = Robolectric.buildActivity(DietSummaryActivity::class.java, intent).setup().get()
        // The container turns visible once the day's summary has loaded, so the texts below are
        // read only after that.
        AppTestSupport.idleUntil { activity.findViewById<ScrollView>(R.id.activity_diet_summary_container).visibility == View.VISIBLE }

        // The expected values come straight from the server with this user's token, not from the
        // app.
        val server = SummariesSupport.summary("/api/logging/dietSummary/${SummariesSupport.today}", login)
        val calories = server.getAsJsonObject("macroNutrients").getAsJsonObject("calories")
        assertTrue(calories["current"].asFloat > 0)
        // The screen shows the float in its toString form, so a current of 250 must read "250.0".
        assertEquals(calories["current"].asFloat.toString(), activity.findViewById<TextView>(R.id.today_info_details_current_calories).text.toString())
        val protein = server.getAsJsonObject("macroNutrients").getAsJsonObject("protein")
        assertEquals(protein["current"].asFloat.toString(), activity.findViewById<TextView>(R.id.today_info_details_current_protein).text.toString())
        val vitamin = server.getAsJsonArray("vitamins")[0].asJsonObject
        // The first vitamin from the server must be the first child of the first vitamins row.
        val firstRow = activity.findViewById<LinearLayout>(R.id.diet_summary_vitamins_container_row_1).getChildAt(0)
        assertEquals(vitamin["name"].asString, firstRow.findViewById<TextView>(R.id.diet_summary_vitamins_row_name).text.toString())
        assertTrue(hasGuardrail(activity))
    }

    @Test
    fun quickActionOpensDietSummaryAndPaidUserPassesGuardrail() {
        // The "pro" tier makes the user paid on the server before the token is stored, so every
        // status fetch for this token answers paid.
        val login = AppTestSupport.signInWithProfile(RuntimeEnvironment.getApplication(), "diet-paid@example.com", "pro")
        PurchasesManager.init(login.accessToken!!, true)
        val home = SummariesSupport.dashboardWith(R.id.quick_action_list)
        val quickActions = home.findViewById<RecyclerView>(R.id.quick_action_list)
        // Both must hold: the paid status has arrived, and the quick action list has laid out at
        // least one row to click.
        AppTestSupport.idleUntil { PurchasesManager.hasActiveSubscription() && quickActions.childCount > 0 }
        // The first quick action is the diet summary.
        quickActions.getChildAt(0).performClick()
        // Throws AssertionError if home started no DietSummaryActivity.
        val intent = SummariesSupport.startedOf(home, DietSummaryActivity::class.java)
        val activity = Robolectric.buildActivity(DietSummaryActivity::class.java, intent).setup().get()
        assertFalse(hasGuardrail(activity))
        // A day without logs shows zeros against the goals, and the forward arrow turns on.
        activity.findViewById<View>(R.id.activity_diet_summary_date_picker_left).performClick()
        // The left arrow moves to the day before, which has no logs, and the screen loads that day
        // again before the text is read.
        AppTestSupport.idleUntil { activity.findViewById<ScrollView>(R.id.activity_diet_summary_container).visibility == View.VISIBLE }
        assertEquals("0.0", activity.findViewById<TextView>(R.id.today_info_details_current_calories).text.toString())
        // The forward arrow is enabled once the shown day is no longer today.
        assertTrue(activity.findViewById<View>(R.id.activity_diet_summary_date_picker_right).isEnabled)
    }

    @Test
    fun chosenDayStaysWhenTheScreenIsRecreated() {
        SummariesSupport.userWithProfile("diet-recreate@example.com")
        // Built with no intent and no logs, and only the date label is checked.
        val controller = Robolectric.buildActivity(DietSummaryActivity::class.java).setup()
        controller.get().findViewById<View>(R.id.activity_diet_summary_date_picker_left).performClick()
        val yesterday = controller.get().findViewById<TextView>(R.id.activity_diet_summary_date).text.toString()
        // Yesterday's label must differ from the today string, so the check below proves the
        // chosen day survived rather than a fallback to today.
        assertNotEquals(controller.get().getString(R.string.today), yesterday)
        // recreate destroys the activity and builds a new one from its saved state;
        // controller.get() now returns the new instance.
        controller.recreate()
        assertEquals(yesterday, controller.get().findViewById<TextView>(R.id.activity_diet_summary_date).text.toString())
    }
}
