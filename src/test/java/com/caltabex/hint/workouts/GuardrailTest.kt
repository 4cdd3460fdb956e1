package com.caltabex.hint.workouts

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.caltabex.hint.R
import com.caltabex.hint.billing.PurchasesManager
import com.caltabex.hint.common.Preferences
import com.caltabex.hint.guardrail.GuardrailOverlayFragment
import com.caltabex.hint.home.dashboard.ui.paywall.PaywallActivity
import com.caltabex.hint.log.landing.ui.LogLandingActivity
import com.caltabex.hint.log.landing.workouts.ui.details.WorkoutDetailsActivity
import com.caltabex.hint.testing.AppTestSupport
import com.caltabex.hint.workouts.WorkoutScreens.details
import com.caltabex.hint.workouts.WorkoutScreens.open
import com.caltabex.hint.workouts.WorkoutScreens.page
import com.caltabex.hint.workouts.WorkoutScreens.waitFor
import com.caltabex.hint.workouts.WorkoutScreens.workoutEntryIntent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.concurrent.TimeUnit

/** The pro guardrail over pro workout details, for a user without a subscription. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class GuardrailTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * As on a new install, for an unpaid user: no trial or guardrail time stored, and the
     * subscription status fetched afresh as the app does on coming to the foreground (the status
     * PurchasesManager keeps would otherwise be an earlier test's user's).
     */
    private fun unpaidUser(email: String): LogLandingActivity {
        AppTestSupport.freshInstall(app)
        val token = AppTestSupport.signInWithProfile(app, email).accessToken!!
        var fetched = false
        PurchasesManager.init(token, true) { fetched = true }
        waitFor { fetched }
        assertFalse(PurchasesManager.hasActiveSubscription())
        return open(workoutEntryIntent())
    }

    private fun overlay(details: WorkoutDetailsActivity): GuardrailOverlayFragment? =
        details.supportFragmentManager.fragments.filterIsInstance<GuardrailOverlayFragment>().firstOrNull()

    /** The overlay's card once laid out. */
    private fun card(details: WorkoutDetailsActivity): View {
        val list = overlay(details)!!.requireView().findViewById<RecyclerView>(R.id.guardrailList)
        waitFor { list.childCount > 0 }
        return list.getChildAt(0)
    }

    private fun headline(card: View) = card.findViewById<TextView>(R.id.guard_rail_headline_text_view).text.toString()
    private fun cta(card: View) = card.findViewById<TextView>(R.id.guard_rail_subscribe_now_button)
    private fun close(card: View) = card.findViewById<View>(R.id.guardrail_close_button).performClick()
    private fun pro(landing: LogLandingActivity, name: String) = details(landing, page(landing, 2), name)
    private fun paywallOpened() =
        assertEquals(PaywallActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

    @Test
    fun proWorkoutTypesOpenBehindTheGuardrailAndClosingItClosesTheScreen() {
        val landing = unpaidUser("guardrail-close@example.com")
        // Body weight, isometric and weight training workouts are the guarded types.
        for (name in listOf("Push-ups", "Plank", "Dumbbell curls")) {
            val workout = pro(landing, name)
            val card = card(workout)
            assertEquals(app.getString(R.string.start_your_free_trial), cta(card).text)
            close(card)
            waitFor { workout.isFinishing }
        }
        val again = open(landing.intent)
        assertNull(overlay(details(again, page(again, 1), "Running")))
    }

    @Test
    fun startingTheFreeTrialLetsTheUserThroughForItsLength() {
        val landing = unpaidUser("guardrail-trial@example.com")

        val first = pro(landing, "Dumbbell curls")
        cta(card(first)).performClick()
        waitFor { overlay(first) == null }
        assertFalse(first.isFinishing)
        assertTrue(Preferences.getFreeTrialStartDate(app) > 0)

        // Within the guardrail's timeout the trial user goes straight through.
        assertNull(overlay(pro(landing, "Bench press")))

        // After the timeout the guardrail shows the days left; its CTA opens the paywall and
        // closing it keeps the screen while the trial runs.
        Preferences.setWorkoutGuardrailSeenTime(app, System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(11))
        val later = pro(landing, "Bench press")
        val card = card(later)
        assertEquals(app.getString(R.string.free_trial_days_left_guardrail_pro_headline, "7"), headline(card))
        cta(card).performClick()
        paywallOpened()
        close(card)
        waitFor { overlay(later) == null }
        assertFalse(later.isFinishing)

        // Once the trial's seven days are over, the CTA opens the paywall and closing the
        // guardrail closes the screen again.
        Preferences.setFreeTrialStartDate(app, System.currentTimeMillis() - TimeUnit.DAYS.toMillis(8))
        val ended = pro(landing, "Push-ups")
        val endedCard = card(ended)
        assertEquals(app.getString(R.string.free_trial_ended_guardrail_pro_headline), headline(endedCard))
        cta(endedCard).performClick()
        paywallOpened()
        assertNotNull(overlay(ended))
        close(endedCard)
        waitFor { ended.isFinishing }
    }
}
