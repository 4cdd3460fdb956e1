/*
 * Checks the settings tab of HomeActivity under Robolectric. Each row starts its own screen, the
 * help screen lists sections whose answers open on tap, and share hands a store link to a chooser.
 * openSettings is the shared setup: it signs in, builds HomeActivity, waits for the bottom
 * navigation, selects the "more" item and waits for the settings rows. The tests then read the
 * intents the home screen started through shadowOf(home).nextStartedActivity, or build the started
 * activity from that intent and inspect it.
 */
package com.caltabex.hint.settings

import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.caltabex.hint.R
import com.caltabex.hint.home.ui.HomeActivity
import com.caltabex.hint.questionnaire.help.ui.HelpActivity
import com.caltabex.hint.share.ui.ShareActivity
import com.caltabex.hint.support.ui.SupportActivity
import com.caltabex.hint.testing.AppTestSupport
import com.caltabex.hint.user.ui.UserAccountSettingsActivity
import com.caltabex.hint.user.ui.UserNotificationsActivity
import com.caltabex.hint.user.ui.UserProfileActivity
import com.caltabex.hint.user.ui.UserSubscriptionStatusActivity
import com.caltabex.hint.user.ui.goals.UserGoalsActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Settings tab rows, help and share, reached from HomeActivity. */
@RunWith(RobolectricTestRunner::class)
class SettingsFragmentTest {

    /**
     * Returns the home screen once the settings fragment's help row exists, so callers can click
     * rows at once.
     */
    private fun openSettings(): HomeActivity {
        AppTestSupport.signInWithProfile(RuntimeEnvironment.getApplication(), "settings@example.com")
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val navigation = home.findViewById<BottomNavigationView>(R.id.home_activity_bottom_navigation)
        // The bottom navigation is switched to the settings tab only once it is visible.
        AppTestSupport.idleUntil { navigation.visibility == View.VISIBLE }
        navigation.selectedItemId = R.id.action_more
        AppTestSupport.idleUntil { home.findViewById<View>(R.id.fragment_settings_help) != null }
        return home
    }

    /**
     * Each click adds one started intent and it is popped right away, so every assertion reads the
     * intent of the row just clicked. mapOf keeps the insertion order, which fixes the order of
     * the clicks.
     */
    @Test
    fun eachRowOpensItsScreen() {
        val home = openSettings()
        mapOf(
            R.id.fragment_settings_user_profile to UserProfileActivity::class.java,
            R.id.fragment_settings_goals to UserGoalsActivity::class.java,
            R.id.fragment_settings_notifications to UserNotificationsActivity::class.java,
            R.id.fragment_settings_subscriptions to UserSubscriptionStatusActivity::class.java,
            R.id.fragment_settings_user_account to UserAccountSettingsActivity::class.java,
            R.id.fragment_settings_help to HelpActivity::class.java,
            R.id.fragment_settings_support to SupportActivity::class.java,
            R.id.fragment_settings_user_share to ShareActivity::class.java
        ).forEach { (row, screen) ->
            home.findViewById<View>(row).performClick()
            // Only the target class name is compared; extras of the started intent are not
            // checked.
            assertEquals(screen.name, shadowOf(home).nextStartedActivity.component!!.className)
        }
        // The remote config row is gone for this signed-in user.
        assertEquals(View.GONE, home.findViewById<View>(R.id.fragment_settings_remote_config).visibility)
    }

    @Test
    fun helpShowsSectionsFromLocationTwoAndAnswersOnTap() {
        // The help row's click starts HelpActivity; the activity is built from that exact intent.
        val home = openSettings()
        home.findViewById<View>(R.id.fragment_settings_help).performClick()
        val help = Robolectric.buildActivity(HelpActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        val list = help.findViewById<RecyclerView>(R.id.activity_user_help_recycler_view)
        // Waits for the help content to reach the adapter, because it loads after setup.
        AppTestSupport.idleUntil { (list.adapter?.itemCount ?: 0) > 0 }
        // Measuring and laying out the list makes the RecyclerView create child views; without
        // this step getChildAt would have no rows to return.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY)); list.layout(0, 0, 1080, 5000)
        // Row 0 is the section header "Logging", and row 1 is the first question under it.
        assertEquals("Logging", list.getChildAt(0).findViewById<TextView>(R.id.help_section_header).text.toString())
        val question = list.getChildAt(1)
        assertEquals("How do I log a meal?", question.findViewById<TextView>(R.id.help_question_name).text.toString())
        val answers = question.findViewById<LinearLayout>(R.id.help_questions_container)
        // The answers stay hidden until their question is tapped; the tap below makes them
        // visible.
        assertEquals(View.GONE, answers.visibility)
        question.findViewById<View>(R.id.help_question_question).performClick()
        assertEquals(View.VISIBLE, answers.visibility)
        // Only part of the answer is matched, so the rest of its wording can change.
        assertTrue(question.findViewById<TextView>(R.id.help_question_answers).text.contains("Tap the + button"))
    }

    @Test
    fun shareHandsTheStoreLinkToTheShareSheet() {
        // The share row's click starts ShareActivity, which is built from that started intent.
        val home = openSettings()
        home.findViewById<View>(R.id.fragment_settings_user_share).performClick()
        val share = Robolectric.buildActivity(ShareActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        // ShareActivity starts the chooser during its own setup, with no further tap.
        val chooser = shadowOf(share).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the actual ACTION_SEND intent in EXTRA_INTENT.
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("https://play.google.com/store/apps/details?id=com.caltabex.hint", send.getStringExtra(Intent.EXTRA_TEXT))
        // ShareActivity finishes itself after handing the intent on.
        assertTrue(share.isFinishing)
    }
}
