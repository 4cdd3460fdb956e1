/*
 * Robolectric tests of the goals screen, which shows goals fetched from the server. Billing state
 * in PurchasesManager outlives each test, so every test first re-initializes it for its own user's
 * token and waits until the subscription flag matches; the paid test ends by switching it back to
 * unpaid. openGoals launches the screen through its launch intent, and presentEdit decides whether
 * the edit sheet opens at once. The tests cover saving edits, which is gated on macros summing to
 * 100, reset, the guardrail overlay for unpaid users, and the RDA table chosen by gender.
 */
package com.caltabex.hint.user

import android.app.Activity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.caltabex.hint.R
import com.caltabex.hint.billing.PurchasesManager
import com.caltabex.hint.guardrail.GuardrailOverlayFragment
import com.caltabex.hint.testing.AppTestSupport
import com.caltabex.hint.user.ui.RDAActivity
import com.caltabex.hint.user.ui.goals.EditGoalsFragment
import com.caltabex.hint.user.ui.goals.UserGoalsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Goals from the server, edit (behind the guardrail when unpaid), reset and RDA by gender. */
@RunWith(RobolectricTestRunner::class)
class UserGoalsActivityTest {

    private fun openGoals(presentEdit: Boolean): UserGoalsActivity {
        val caller = Robolectric.buildActivity(Activity::class.java).setup().get()
        UserGoalsActivity.launchActivity(caller, presentEdit)
        val goals = Robolectric.buildActivity(UserGoalsActivity::class.java, shadowOf(caller).nextStartedActivity).setup().get()
        // The main container turning visible marks that the goals have loaded.
        AppTestSupport.idleUntil { goals.findViewById<LinearLayout>(R.id.user_goals_main_container).visibility == View.VISIBLE }
        return goals
    }

    private fun intake(activity: Activity) =
        activity.findViewById<TextView>(R.id.calorie_intake_total_calor_value).text.toString()

    /**
     * Read afresh on each call, so it gives the currently signed-in user's token.
     */
    private fun token() = com.caltabex.hint.login.server.AccessTokenManager.getUserAccessToken(RuntimeEnvironment.getApplication())

    /** The billing state lives as long as the process: it is fetched again for [token]'s user. */
    private fun billingFor(token: String, paid: Boolean) {
        PurchasesManager.init(token, true)
        // Initialization is asynchronous; polling on hasActiveSubscription keeps a test from
        // running against the previous user's billing state.
        AppTestSupport.idleUntil { PurchasesManager.hasActiveSubscription() == paid }
    }

    @Test
    fun paidUserEditsFromDashboardThenResets() {
        val login = AppTestSupport.signInWithProfile(RuntimeEnvironment.getApplication(), "goals@example.com", "pro")
        billingFor(login.accessToken!!, true)
        val serverIntake = AppTestSupport.call("GET", "/api/goals", token = token())!!
            .getAsJsonObject("default").getAsJsonObject("goals").getAsJsonObject("calorieIntake").get("value").asFloat
        // The dashboard's edit-goals action opens the screen with the edit sheet.
        val goals = openGoals(true)
        // The screen shows the intake as a Kotlin float prints, for example a value of 2000 as
        // 2000.0, hence toString() on the server value.
        assertEquals(serverIntake.toString(), intake(goals))
        val sheet = goals.supportFragmentManager.fragments.filterIsInstance<EditGoalsFragment>().single()
        AppTestSupport.idleUntil { sheet.view != null }
        // A paid user gets the sheet with no guardrail overlay inside it.
        assertTrue(sheet.childFragmentManager.fragments.none { it is GuardrailOverlayFragment })
        val view = sheet.requireView()
        val save = view.findViewById<View>(R.id.edit_goals_save)
        // Save starts disabled, and it stays so after the intake change while the macros total
        // 105.
        assertFalse(save.isEnabled)
        view.findViewById<EditText>(R.id.edit_goals_calorie_intake_value).setText("1800")
        // Macros must add up to 100 before saving is allowed.
        val macro = { id: Int -> view.findViewById<View>(id).findViewById<android.widget.SeekBar>(R.id.percentageSeekBar) }
        macro(R.id.edit_goals_macro_protein).progress = 30
        macro(R.id.edit_goals_macro_carbs).progress = 50
        macro(R.id.edit_goals_macro_fat).progress = 25
        // 30 + 50 + 25 = 105, so save stays off; dropping fat to 20 gives 100 and turns it on.
        assertFalse(save.isEnabled)
        macro(R.id.edit_goals_macro_fat).progress = 20
        assertTrue(save.isEnabled)
        save.performClick()
        // The screen reloads with the saved intake, shown as 1800.0.
        AppTestSupport.idleUntil { intake(goals) == "1800.0" }
        val stored = AppTestSupport.call("GET", "/api/goals", token = token())!!.getAsJsonObject("default")
        assertEquals(1800f, stored.getAsJsonObject("goals").getAsJsonObject("calorieIntake").get("value").asFloat)
        // 540 is 30 % of 1800, so the protein goal is stored as that share of the intake, not as
        // the raw percentage.
        assertEquals(540f, stored.getAsJsonObject("goals").getAsJsonObject("protein").get("value").asFloat)

        // Reset drops the hand-set goals.
        goals.findViewById<Toolbar>(R.id.activity_user_goals_tool_bar).menu
            .performIdentifierAction(R.id.action_user_goals_reset, 0)
        // After the reset the intake goes back to the server default read at the start of the
        // test.
        AppTestSupport.idleUntil { intake(goals) == serverIntake.toString() }
        // Leaves the billing state unpaid for the tests that follow.
        billingFor(AppTestSupport.signIn(RuntimeEnvironment.getApplication(), "goals-after@example.com").accessToken!!, false)
    }

    @Test
    fun unpaidUserMeetsTheGuardrailAndRdaFollowsGender() {
        val login = AppTestSupport.signInWithProfile(RuntimeEnvironment.getApplication(), "goals-free@example.com")
        billingFor(login.accessToken!!, false)
        val goals = openGoals(false)
        goals.findViewById<Toolbar>(R.id.activity_user_goals_tool_bar).menu
            .performIdentifierAction(R.id.action_user_goals_edit, 0)
        // The edit action opens the sheet for an unpaid user too; the guardrail is then added as a
        // child of the sheet.
        AppTestSupport.idleUntil { goals.supportFragmentManager.fragments.any { it is EditGoalsFragment } }
        val sheet = goals.supportFragmentManager.fragments.filterIsInstance<EditGoalsFragment>().single()
        AppTestSupport.idleUntil { sheet.childFragmentManager.fragments.any { it is GuardrailOverlayFragment } }

        // The RDA row: the profile is female, so the women's table shows.
        goals.findViewById<View>(R.id.fragment_settings_calorie_rda).performClick()
        // The RDA screen is built from the intent the goals screen started.
        val rda = Robolectric.buildActivity(RDAActivity::class.java, shadowOf(goals).nextStartedActivity).setup().get()
        AppTestSupport.idleUntil { rda.findViewById<View>(R.id.rda_women).visibility == View.VISIBLE }
        assertEquals(View.GONE, rda.findViewById<View>(R.id.rda_men).visibility)
    }

    @Test
    fun clearedMacroAndDoneKeepsSaveDisabled() {
        val login = AppTestSupport.signInWithProfile(RuntimeEnvironment.getApplication(), "goals-empty@example.com")
        billingFor(login.accessToken!!, false)
        // Opened with the edit sheet already showing, as from the dashboard.
        val goals = openGoals(true)
        val sheet = goals.supportFragmentManager.fragments.filterIsInstance<EditGoalsFragment>().single()
        AppTestSupport.idleUntil { sheet.view != null }
        val view = sheet.requireView()
        val macro = { id: Int -> view.findViewById<View>(id).findViewById<android.widget.SeekBar>(R.id.percentageSeekBar) }
        macro(R.id.edit_goals_macro_protein).progress = 30
        macro(R.id.edit_goals_macro_carbs).progress = 50
        macro(R.id.edit_goals_macro_fat).progress = 20
        // 30 + 50 + 20 = 100, so save is on before the fat field is cleared.
        assertTrue(view.findViewById<View>(R.id.edit_goals_save).isEnabled)
        // The user empties the fat field and presses Done on the keyboard.
        val fat = view.findViewById<View>(R.id.edit_goals_macro_fat).findViewById<EditText>(R.id.percentageEditText)
        fat.setText("")
        fat.onEditorAction(EditorInfo.IME_ACTION_DONE)
        // Done on the emptied field must turn save off again.
        assertFalse(view.findViewById<View>(R.id.edit_goals_save).isEnabled)
    }
}
