/*
 * Shows the signed-in user's subscription state and lets them cancel it. onCreate hides the status
 * views, shows a spinner and shows any plan name passed in the intent. It then registers observers
 * on the view model's four streams and requests the status through runIfAuthenticated. A status
 * result goes through updateUI, which picks one of three display states and toggles the cancel
 * button; a null status shows the not-purchased state, and error strings replace the status label.
 * Cancelling asks for confirmation, and the returned status is rendered through the same updateUI
 * path.
 */
package com.caltabex.hint.user.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider

import com.caltabex.hint.R
import com.caltabex.hint.billing.PurchasesManager
import com.caltabex.hint.common.CommonEventsTracker
import com.caltabex.hint.common.Utils
import com.caltabex.hint.common.ui.AccessTokenExtensions.runIfAuthenticated
import com.caltabex.hint.user.server.model.SubscriptionStatus

class UserSubscriptionStatusActivity : AppCompatActivity() {

    /**
     * ViewModelProvider scopes the view model to this activity, so it and its LiveData outlive
     * configuration changes; lazy defers creation until onCreate first touches it.
     */
    private val userSubViewModel : UserSubscriptionStatusViewModel by lazy {
        ViewModelProvider(this).get(UserSubscriptionStatusViewModel::class.java)
    }

    companion object {
        /**
         * Only a non-null planName is stored as an extra; onCreate also ignores an empty one, so
         * both cases leave the plan name row hidden.
         */
        fun launchActivity(context: Context, planName: String? = null) {
            val intent = Intent(context, UserSubscriptionStatusActivity::class.java)
            if (planName != null) {
                intent.putExtra("planName", planName)
            }

            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_subscrpiton_status)
        setSupportActionBar(findViewById<Toolbar>(R.id.activity_user_account_tool_bar))
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(false)
            setHomeButtonEnabled(false)
            setDisplayShowTitleEnabled(false)
        }
        findViewById<ImageView>(R.id.activity_user_subscription_status_back).setOnClickListener {
            onBackPressed()
        }

        // Both containers stay hidden and the spinner visible until an observer fires; the plan
        // name row is shown again just below when the extra is non-empty.
        findViewById<RelativeLayout>(R.id.plan_name_container).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.subscription_status_container).visibility = View.GONE
        findViewById<ProgressBar>(R.id.activity_user_subscription_status_loading).visibility =
            View.VISIBLE
        val planName = intent.getStringExtra("planName")
        if (!planName.isNullOrEmpty()) {
            findViewById<RelativeLayout>(R.id.plan_name_container).visibility = View.VISIBLE
            findViewById<TextView>(R.id.activity_user_subscription_status_plan_name).text =
                planName
        }
        // Observers are registered before the request, so the first result is not missed; a null
        // status means no subscription rather than an error, and the spinner is hidden on both
        // branches.
        userSubViewModel.subscriptionStatusLiveData.observe(this@UserSubscriptionStatusActivity){
            findViewById<ProgressBar>(R.id.activity_user_subscription_status_loading).visibility =
                View.GONE
            if (it != null) {
                findViewById<ProgressBar>(R.id.activity_user_subscription_status_loading).visibility =
                    View.GONE
                updateUI(it)
            } else{
                setNotPurchasedSubscriptionStatus()
            }

        }
        // An error only replaces the label text and hides the spinner; the status containers keep
        // whatever visibility they had, hidden on a first load.
        userSubViewModel.userSubscriptionStatusErrorLiveData.observe(this@UserSubscriptionStatusActivity){
            if (it!= null){
                findViewById<ProgressBar>(R.id.activity_user_subscription_status_loading).visibility =
                    View.GONE
                findViewById<TextView>(R.id.activity_user_subscription_status_lbl).text = it
            }
        }
        findViewById<TextView>(R.id.activity_user_subscription_status_cancel_button).setOnClickListener {
            // The lambda parameter from runIfAuthenticated is the token string, captured by the
            // positive-button lambda below because that lambda names its own parameters di and _.
            runIfAuthenticated {
                val dialog = AlertDialog.Builder(this@UserSubscriptionStatusActivity)
                    .setTitle(R.string.cancel_subscription_confirmation_title)
                    .setMessage(R.string.cancel_subscription_confirmation_message)

                // Choosing yes shows the spinner and starts the cancel request; the dialog closes
                // itself on either button.
                dialog.setPositiveButton(R.string.lbl_yes) {di, _ ->
                    findViewById<ProgressBar>(R.id.activity_user_subscription_status_loading).visibility =
                        View.VISIBLE
                    userSubViewModel.cancelSubscription(it)
                }.setNegativeButton(R.string.lbl_cancel) { dialog, _ ->
                    dialog.dismiss()
                }.show()
            }
        }
        // A cancel result is rendered like a fetched status, so a subscription that is still
        // active with no renewalDate and an endDate set now takes the active-canceled branch in
        // updateUI.
        userSubViewModel.cancelSubscriptionLiveData.observe(this) {
            if (it != null) {
                findViewById<ProgressBar>(R.id.activity_user_subscription_status_loading).visibility =
                    View.GONE
                updateUI(it)
            }
        }
        userSubViewModel.cancelSubscriptionErrorLiveData.observe(this) {
            if (it != null) {
                findViewById<ProgressBar>(R.id.activity_user_subscription_status_loading).visibility = View.GONE
                findViewById<TextView>(R.id.activity_user_subscription_status_lbl).text = it
            }
        }
        runIfAuthenticated {
            userSubViewModel.getUserSubsInfo(it)
        }
    }

    /**
     * Cancellable subscriptions take their name from getSubscriptionPlan and others from
     * getProductDetails, with an empty string when no match is found. The branch order matters:
     * for example, active=true, renewalDate=null and endDate=1700000000 skips the first test and
     * shows active-canceled. Anything else, including an inactive subscription, shows the expired
     * state, with 0 when endDate is null.
     */
    private fun updateUI(subscriptionStatus: SubscriptionStatus) {
        val productName = if (subscriptionStatus.cancellable) {
            PurchasesManager.getSubscriptionPlan(subscriptionStatus.productId)?.name.orEmpty()
        } else {
            PurchasesManager.getProductDetails(subscriptionStatus.productId)?.name.orEmpty()
        }
        if (subscriptionStatus.active && subscriptionStatus.renewalDate != null) {
            setActiveSubscriptionStatus(productName, subscriptionStatus.renewalDate ?: 0L)
        } else if (subscriptionStatus.active && subscriptionStatus.endDate != null) {
            setActiveCanceledSubscriptionStatus(productName, subscriptionStatus.endDate ?: 0L)
        } else {
            setInActiveSubscriptionStatus(productName, subscriptionStatus.endDate ?: 0L)
        }

        // The cancel button appears only for a cancellable, active, renewing subscription;
        // otherwise the bottom description takes its place, so the two views are never shown
        // together.
        if (subscriptionStatus.cancellable && subscriptionStatus.active && subscriptionStatus.renewalDate != null) {
            updateCancelSubscriptionButton(true)
        } else {
            updateCancelSubscriptionButton(false)
        }
    }

    private fun updateCancelSubscriptionButton(cancellable : Boolean){
        if (cancellable){
            findViewById<TextView>(R.id.subscription_description_bottom).visibility = View.GONE
            findViewById<TextView>(R.id.activity_user_subscription_status_cancel_button).visibility = View.VISIBLE
        } else{
            findViewById<TextView>(R.id.subscription_description_bottom).visibility = View.VISIBLE
            findViewById<TextView>(R.id.activity_user_subscription_status_cancel_button).visibility = View.GONE
        }
    }
    /**
     * Only the active path logs "true", and only it sets the renewal line to a "renews on" date.
     */
    private fun setActiveSubscriptionStatus(productName: String, renewalDate: Long) {
        trackSubscriptionSettingsViewed("true")
        findViewById<RelativeLayout>(R.id.subscription_status_container).visibility = View.VISIBLE
        findViewById<TextView>(R.id.activity_status_subscription_name).text = productName
        findViewById<TextView>(R.id.subscription_status_text).text = getString(R.string.active)
        findViewById<TextView>(R.id.renewal_date).text = getRenewalDateString(renewalDate)
    }

    private fun setActiveCanceledSubscriptionStatus(productName: String, endDate: Long) {
        trackSubscriptionSettingsViewed("false")
        findViewById<RelativeLayout>(R.id.subscription_status_container).visibility = View.VISIBLE
        findViewById<TextView>(R.id.activity_status_subscription_name).text = productName
        findViewById<TextView>(R.id.subscription_status_text).text = getString(R.string.active)
        // The renewal line is reused for the canceled notice, and the bottom description states
        // when access ends.
        findViewById<TextView>(R.id.renewal_date).text = getString(R.string.canceled).plus(". ").plus(getExpiresDateString(endDate))
        findViewById<TextView>(R.id.subscription_description_bottom).text = getString(R.string.subs_activity_desc_text_4, Utils.epochToDate(endDate))
    }

    /**
     * The status text becomes an "expired on" date in the inactive colour, and the renewal line is
     * hidden.
     */
    private fun setInActiveSubscriptionStatus(productName: String, endDate: Long) {
        trackSubscriptionSettingsViewed("false")
        findViewById<TextView>(R.id.subscription_status_text).text = getExpiredOnDateString(endDate)
        findViewById<TextView>(R.id.subscription_status_text).setTextColor(getColor(R.color.inactive_color))
        findViewById<TextView>(R.id.renewal_date).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.subscription_status_container).visibility = View.VISIBLE
        findViewById<TextView>(R.id.activity_status_subscription_name).text = productName
        findViewById<TextView>(R.id.subscription_description_bottom).text = getString(R.string.subs_activity_desc_text_3)

    }

    /**
     * The plan name row is hidden even when the intent supplied one, and both the status text and
     * the renewal line are hidden, leaving only the "no active subscription" title and the bottom
     * description.
     */
    private fun setNotPurchasedSubscriptionStatus() {
        trackSubscriptionSettingsViewed("false")
        findViewById<RelativeLayout>(R.id.plan_name_container).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.subscription_status_container).visibility = View.VISIBLE
        findViewById<TextView>(R.id.activity_status_subscription_name).text = getString(R.string.No_active_subscription)
        findViewById<TextView>(R.id.renewal_date).visibility = View.GONE
        findViewById<TextView>(R.id.subscription_status_text).visibility = View.GONE
        findViewById<TextView>(R.id.subscription_description_bottom).visibility = View.VISIBLE
        findViewById<TextView>(R.id.subscription_description_bottom).text = getString(R.string.subs_activity_desc_text_3)

    }

    /**
     * The digit count decides the unit: 1700000000 (10 digits) becomes 1700000000000, while a
     * 13-digit millisecond value passes through unchanged. The 0 fallback has one digit and also
     * passes through unchanged.
     */
    private fun getRenewalDateString(epoch: Long): String {

        // A 10-digit epoch is in seconds; convert it to milliseconds
        val finalEpoch = if (epoch.toString().length == 10) {
            epoch * 1000
        } else {
            epoch
        }

        return getString(R.string.renews_on, Utils.epochToDate(finalEpoch))
    }

    /**
     * Uses the same seconds-to-milliseconds rule as getRenewalDateString, formatted with the
     * expires_on string.
     */
    private fun getExpiresDateString(epoch: Long): String {
        // A 10-digit epoch is in seconds; convert it to milliseconds
        val finalEpoch = if (epoch.toString().length == 10) {
            epoch * 1000
        } else {
            epoch
        }
        return getString(R.string.expires_on, Utils.epochToDate(finalEpoch))
    }

    /**
     * Uses the same unit rule, formatted with the expired_on string for the inactive state.
     */
    private fun getExpiredOnDateString(epoch: Long): String {
        // A 10-digit epoch is in seconds; convert it to milliseconds
        val finalEpoch = if (epoch.toString().length == 10) {
            epoch * 1000
        } else {
            epoch
        }
        return getString(R.string.expired_on, Utils.epochToDate(finalEpoch))
    }

    /**
     * Each state setter calls this once per render, so a successful cancel logs the event a second
     * time; the flag is the string "true" or "false", not a Boolean.
     */
    private fun trackSubscriptionSettingsViewed(active: String) {
        CommonEventsTracker.logCustomEvent(
            this,
            "subscription_settings_screen_viewed",
            mapOf("active" to active)
        )
    }
}
