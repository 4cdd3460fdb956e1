/*
 * Drives the paywall, the subscription status screen, the onboarding paywall and the diet summary
 * guardrail under Robolectric, for users signed in through signIn before anything else runs.
 * Robolectric records activity launches instead of running them, so each screen is built by hand
 * from the intent its caller recorded, found with startedOf. Results are checked on the screens
 * and also against the server's subscription status, read by subscribed, and the purchase actions
 * the server tracks for userId.
 */
package com.caltabex.hint.paywall

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.StubBillingStore
import com.caltabex.hint.R
import com.caltabex.hint.billing.PurchasesManager
import com.caltabex.hint.common.Preferences
import com.caltabex.hint.common.Utils
import com.caltabex.hint.dietsummary.ui.DietSummaryActivity
import com.caltabex.hint.guardrail.GuardrailOverlayFragment
import com.caltabex.hint.home.dashboard.ui.paywall.PaymentMethodPickerFragment
import com.caltabex.hint.home.dashboard.ui.paywall.PaywallActivity
import com.caltabex.hint.home.dashboard.ui.paywall.PaywallPresenter
import com.caltabex.hint.home.dashboard.ui.paywall.PaywallType
import com.caltabex.hint.home.ui.HomeActivity
import com.caltabex.hint.testing.AppTestSupport
import com.caltabex.hint.user.ui.UserSubscriptionStatusActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.razorpay.PaymentData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.concurrent.TimeUnit
import stubserver.setPaid

/** Subscribing, the subscription status and the purchase gates, for users the server and the billing stand-in answer unpaid. */
@RunWith(RobolectricTestRunner::class)
class PaywallTest {

    /**
     * Application context for sign-in and for the Preferences values the tests set before opening
     * screens.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Set by signIn, which every test calls first; reading it earlier throws because it is
     * lateinit.
     */
    private lateinit var token: String
    /**
     * Taken from the token and used as the server-side key for tracked purchase actions and
     * setPaid.
     */
    private lateinit var userId: String

    private fun signIn(email: String) {
        // The `!!` fails the test at once when sign-in yields no access token.
        token = AppTestSupport.signInWithProfile(app, email).accessToken!!
        userId = Utils.getUserIdFromToken(token)!!
        var loaded = false
        // The callback flips loaded, and the wait below holds every screen back until purchases
        // and status have finished loading.
        PurchasesManager.init(token, true) { loaded = true }
        AppTestSupport.idleUntil { loaded }
    }

    /**
     * Pops the activity's recorded launches in order until one targets [target], or returns null
     * when none are left; launches to other classes met on the way are consumed, so a later call
     * only sees what came after.
     */
    private fun startedOf(activity: Activity, target: Class<*>): Intent? {
        var intent: Intent?
        do {
            intent = shadowOf(activity).nextStartedActivity
        } while (intent != null && intent.component?.className != target.name)
        return intent
    }

    /** The paywall as Utils.presentPaywall opens it from [presenter]. */
    private fun openPaywall(type: PaywallType, presenter: PaywallPresenter): PaywallActivity {
        val caller = Robolectric.buildActivity(Activity::class.java).setup().get()
        Utils.presentPaywall(caller, type, false, presenter)
        // The `!!` fails the test when presentPaywall recorded no PaywallActivity launch.
        return Robolectric.buildActivity(PaywallActivity::class.java, startedOf(caller, PaywallActivity::class.java)!!).setup().get()
    }

    /**
     * True when the status call succeeds; a failure must carry 404 in its message, so any other
     * server error fails the test instead of reading as unsubscribed.
     */
    private fun subscribed(): Boolean = try {
        AppTestSupport.call("GET", "/api/subscriptions/status", token = token)
        true
    } catch (e: IllegalStateException) {
        assertTrue(e.message!!.contains("404"))
        false
    }

    @Test
    fun playPurchaseEndsCancelledAndUnpaid() {
        signIn("play@example.com")
        val paywall = openPaywall(PaywallType.Premium, PaywallPresenter.TIERS_COLLECTION)
        val options = paywall.findViewById<LinearLayout>(R.id.paywall_subscription_options_container)
        // The premium paywall offers exactly two subscription options.
        assertEquals(2, options.childCount)
        assertTrue(paywall.findViewById<LinearLayout>(R.id.paywall_subscription_benefits_container).childCount > 0)
        assertEquals(paywall.getString(R.string.hint_premium), paywall.findViewById<TextView>(R.id.tierTypeTitle).text.toString())
        // Selecting the first option before checkout decides which product the purchase flow gets.
        options.getChildAt(0).performClick()
        paywall.findViewById<View>(R.id.paywall_checkout).performClick()
        // Waits until the server has tracked a CANCELED action for this user; the checks below
        // then expect the options back on screen and no failure view.
        AppTestSupport.idleUntil { AppTestSupport.server.trackedPurchaseActions(userId).any { "CANCELED" in it } }
        assertEquals(View.VISIBLE, options.visibility)
        assertEquals(View.GONE, paywall.findViewById<View>(R.id.paywall_failure_container).visibility)
        assertFalse(subscribed())
    }

    @Test
    fun razorpayUserChoiceOpensCheckoutAndRefusedVerificationFails() {
        signIn("rzp@example.com")
        // A global billing setting that switches on user-choice billing; the finally block
        // switches it off again so later tests start without it.
        StubBillingStore.setUserChoice(true)
        try {
            val paywall = openPaywall(PaywallType.Pro, PaywallPresenter.ONBOARDING)
            paywall.findViewById<LinearLayout>(R.id.paywall_subscription_options_container).getChildAt(0).performClick()
            paywall.findViewById<View>(R.id.paywall_checkout).performClick()
            // Checkout under user-choice billing shows the payment method picker as a fragment.
            AppTestSupport.idleUntil { paywall.supportFragmentManager.fragments.any { it is PaymentMethodPickerFragment } }
            val picker = paywall.supportFragmentManager.fragments.first { it is PaymentMethodPickerFragment }
            picker.requireView().findViewWithTag<View>("UPI").performClick()
            // Tapping the UPI method reveals the phone entry, which is awaited before use.
            AppTestSupport.idleUntil { picker.view?.findViewById<EditText>(R.id.phone_number_edit_text) != null }
            // "Proceed" waits for ten digits.
            assertFalse(picker.requireView().findViewById<View>(R.id.phone_number_proceed_button).isEnabled)
            // Exactly ten digits, which enables the proceed button.
            picker.requireView().findViewById<EditText>(R.id.phone_number_edit_text).setText("9876543210")
            picker.requireView().findViewById<View>(R.id.phone_number_proceed_button).performClick()
            // The server creates the subscription and the served Razorpay checkout opens.
            val checkout = AppTestSupport.nextStarted(paywall)
            assertTrue(checkout.component!!.className.startsWith("com.razorpay."))
            // The checkout reports a payment the server cannot verify: the user stays unpaid.
            paywall.onPaymentSuccess("pay_test", PaymentData())
            AppTestSupport.idleUntil { paywall.findViewById<View>(R.id.paywall_failure_container).visibility == View.VISIBLE }
            assertFalse(subscribed())
            // A failed checkout shows the failure too.
            paywall.onPaymentError(2, "failed", PaymentData())
            // The error callback must lead the server to track a FAILED action for this user.
            AppTestSupport.idleUntil { AppTestSupport.server.trackedPurchaseActions(userId).any { "FAILED" in it } }
        } finally {
            StubBillingStore.setUserChoice(false)
        }
    }

    @Test
    fun subscriptionStatusFromSettingsAndCancel() {
        signIn("status@example.com")
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val navigation = home.findViewById<BottomNavigationView>(R.id.home_activity_bottom_navigation)
        AppTestSupport.idleUntil { navigation.visibility == View.VISIBLE }
        // Selecting "more" adds the settings fragment under SETTINGS_TAG; its view is awaited
        // before the subscriptions row is tapped.
        navigation.selectedItemId = R.id.action_more
        AppTestSupport.idleUntil { home.supportFragmentManager.findFragmentByTag(HomeActivity.SETTINGS_TAG)?.view != null }
        home.supportFragmentManager.findFragmentByTag(HomeActivity.SETTINGS_TAG)!!.requireView()
            .findViewById<View>(R.id.fragment_settings_subscriptions).performClick()
        // Kept to build two separate status screens, one before and one after the user is made
        // paid.
        val launch = startedOf(home, UserSubscriptionStatusActivity::class.java)!!
        val unpaid = Robolectric.buildActivity(UserSubscriptionStatusActivity::class.java, launch).setup().get()
        val name = unpaid.findViewById<TextView>(R.id.activity_status_subscription_name)
        AppTestSupport.idleUntil { name.text == unpaid.getString(R.string.No_active_subscription) }

        // Test code makes the user paid with a Razorpay subscription, then cancels it at the cycle's end.
        AppTestSupport.server.setPaid(userId, "pro")
        // Reloading purchases brings the paid status into the app before the second screen is
        // built; the first screen is left as it was.
        var loaded = false
        PurchasesManager.init(token, true) { loaded = true }
        AppTestSupport.idleUntil { loaded }
        val paid = Robolectric.buildActivity(UserSubscriptionStatusActivity::class.java, launch).setup().get()
        val cancel = paid.findViewById<View>(R.id.activity_user_subscription_status_cancel_button)
        AppTestSupport.idleUntil { cancel.visibility == View.VISIBLE }
        assertEquals("Pro monthly", paid.findViewById<TextView>(R.id.activity_status_subscription_name).text.toString())
        cancel.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // After confirming the dialog, the cancel button hides once the cancellation is done.
        AppTestSupport.idleUntil { cancel.visibility == View.GONE }
        assertTrue(paid.findViewById<TextView>(R.id.renewal_date).text.startsWith(paid.getString(R.string.canceled)))
        val status = AppTestSupport.call("GET", "/api/subscriptions/status", token = token)!!
        // Cancelled at the cycle's end, the subscription stays both cancellable and active on the
        // server.
        assertTrue(status.get("cancellable").asBoolean)
        assertTrue(status.get("active").asBoolean)
        // Still named, and usable until the renewal date that was due (30 days on), not 1970.
        assertEquals("Pro monthly", paid.findViewById<TextView>(R.id.activity_status_subscription_name).text.toString())
        val endDate = status.get("endDate").asLong
        // The threshold is 29 days, not 30, which leaves a day of slack for a renewal due 30 days
        // on.
        assertTrue(endDate > System.currentTimeMillis() + TimeUnit.DAYS.toMillis(29))
        assertEquals(paid.getString(R.string.subs_activity_desc_text_4, Utils.epochToDate(endDate)),
            paid.findViewById<TextView>(R.id.subscription_description_bottom).text.toString())
    }

    @Test
    fun onboardingPaywallFollowsItsFrequency() {
        signIn("onboarding@example.com")
        // Builds a fresh HomeActivity on each call, like a new app start, and reports whether it
        // recorded a paywall launch.
        fun homeShowsPaywall(): Boolean {
            val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
            AppTestSupport.idleUntil { home.findViewById<View>(R.id.home_activity_bottom_navigation).visibility == View.VISIBLE }
            return startedOf(home, PaywallActivity::class.java) != null
        }
        // A last-seen date at the epoch is older than any frequency, so the first start shows the
        // paywall and records the current time.
        Preferences.setLastSeenOnboardingPaywallOnDate(app, 0L)
        assertTrue(homeShowsPaywall())
        // Seen just now: not again within the remote config's 7 days.
        assertFalse(homeShowsPaywall())
        // Exactly 7 days back, at the interval's edge, which must already show the paywall again.
        Preferences.setLastSeenOnboardingPaywallOnDate(app, System.currentTimeMillis() - TimeUnit.DAYS.toMillis(7))
        assertTrue(homeShowsPaywall())
    }

    @Test
    fun dietSummaryGuardrailStartsLocalTrialOnceForItsLength() {
        signIn("guard@example.com")
        // A start date of 0 means no trial yet; the trial button must later store a positive date.
        Preferences.setFreeTrialStartDate(app, 0L)
        fun open(): DietSummaryActivity = Robolectric.buildActivity(DietSummaryActivity::class.java,
            Intent(app, DietSummaryActivity::class.java)).setup().get()
        // Waits for the overlay's list to bind a row and returns the view [id] from its first row.
        // The wait's `?: 0 > 0` reads as `(childCount ?: 0) > 0` because Elvis binds tighter than
        // `>`, so a missing overlay or list counts as no rows.
        fun guardrailButton(activity: DietSummaryActivity, id: Int): View {
            AppTestSupport.idleUntil {
                activity.supportFragmentManager.fragments.filterIsInstance<GuardrailOverlayFragment>().firstOrNull()
                    ?.view?.findViewById<RecyclerView>(R.id.guardrailList)?.childCount ?: 0 > 0
            }
            return activity.supportFragmentManager.fragments.filterIsInstance<GuardrailOverlayFragment>().first()
                .requireView().findViewById<RecyclerView>(R.id.guardrailList).getChildAt(0).findViewById(id)
        }
        // The trial's button starts the local trial and lifts the overlay.
        val first = open()
        // Before any trial, this button starts the local trial rather than opening the paywall.
        guardrailButton(first, R.id.guard_rail_subscribe_now_button).performClick()
        AppTestSupport.idleUntil { first.supportFragmentManager.fragments.none { it is GuardrailOverlayFragment } }
        assertFalse(first.isFinishing)
        assertTrue(Preferences.getFreeTrialStartDate(app) > 0)
        // During the trial, closing the overlay keeps the screen.
        val during = open()
        guardrailButton(during, R.id.guardrail_close_button).performClick()
        AppTestSupport.idleUntil { during.supportFragmentManager.fragments.none { it is GuardrailOverlayFragment } }
        assertFalse(during.isFinishing)
        // After its 7 days, closing the overlay closes the screen, and the button opens the paywall.
        Preferences.setFreeTrialStartDate(app, System.currentTimeMillis() - TimeUnit.DAYS.toMillis(8))
        val after = open()
        guardrailButton(after, R.id.guard_rail_subscribe_now_button).performClick()
        // This startedOf call consumes the paywall launch from the button tap.
        assertEquals(PaywallActivity::class.java.name, startedOf(after, PaywallActivity::class.java)?.component?.className)
        guardrailButton(after, R.id.guardrail_close_button).performClick()
        AppTestSupport.idleUntil { after.isFinishing }
        // With that launch already consumed, null shows that closing the overlay started no
        // further paywall.
        assertNull(startedOf(after, PaywallActivity::class.java))
    }
}
