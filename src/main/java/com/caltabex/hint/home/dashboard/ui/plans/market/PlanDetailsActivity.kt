/*
 * Shows one marketplace meal plan: its image, title, description and item list, plus a purchase
 * button whose label, style and action depend on the user's subscription and active plan. The
 * launcher puts the plan fields into intent extras, and onCreate reads them back to fill the
 * header and to ask the view model for the plan summary. When the summary arrives, the button is
 * set up from purchaseButtonState, which is computed once in onCreate. Tapping the button may show
 * a confirmation dialog, then opens the paywall. A local broadcast after a purchase closes the
 * screen.
 */
package com.caltabex.hint.home.dashboard.ui.plans.market

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.ColorStateList
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.caltabex.hint.R
import com.caltabex.hint.billing.PurchasesManager
import com.caltabex.hint.common.CommonEventsTracker
import com.caltabex.hint.common.Utils
import com.caltabex.hint.common.ui.AccessTokenExtensions.runIfAuthenticated
import com.caltabex.hint.home.dashboard.ui.paywall.PaywallActivity
import com.caltabex.hint.home.dashboard.ui.paywall.PaywallPresenter
import com.caltabex.hint.home.dashboard.ui.paywall.PaywallType
import com.caltabex.hint.home.dashboard.ui.plans.ActivePlanInfo
import com.caltabex.hint.home.dashboard.ui.plans.ChangePlanContactFragment
import com.caltabex.hint.home.dashboard.ui.plans.day.PlanPreviewFragment
import com.caltabex.hint.home.dashboard.ui.plans.market.server.model.IPlanDetailsListener
import com.caltabex.hint.remoteconfig.FirebaseRemoteConfigManager
import com.google.android.material.appbar.AppBarLayout
import com.skydoves.transformationlayout.TransformationAppCompatActivity
import com.skydoves.transformationlayout.TransformationCompat
import com.skydoves.transformationlayout.TransformationLayout

/**
 * Also acts as the IPlanDetailsListener, so the paywall entry point and plan-change handling go
 * through this activity.
 */
class PlanDetailsActivity : TransformationAppCompatActivity(), IPlanDetailsListener {

    /**
     * Holds DISABLED only until onCreate computes the real state. The button setup, the click
     * handler and the paywall launch all read this one value, so they agree on the same state.
     */
    private var purchaseButtonState: PurchaseButtonState = PurchaseButtonState.DISABLED

    companion object {
        /**
         * These extra keys are written in launchPlanDetails and read back throughout the activity,
         * so both sides must keep using the same constants.
         */
        private const val IMAGE_URL = "imageUrl"
        private const val PLAN_TITLE = "PLAN_TITLE"
        private const val PLAN_DESC = "PLAN_DESC"
        private const val PLAN_ID = "PLAN_ID"
        private const val PLAN_TAG = "PLAN_TAG"

        /**
         * All plan fields may be null, and each reader handles null separately.
         */
        fun launchPlanDetails(
            activity: Activity,
            clickedView: View,
            planId: String?,
            imageUrl: String?,
            planTitle: String?,
            planDesc: String?,
            planTag: String?,
        ) {
            val intent = Intent(activity, PlanDetailsActivity::class.java)
            intent.putExtra(IMAGE_URL, imageUrl)
            intent.putExtra(PLAN_TITLE, planTitle)
            intent.putExtra(PLAN_DESC, planDesc)
            intent.putExtra(PLAN_ID, planId)
            intent.putExtra(PLAN_TAG, planTag)
            // clickedView must be a TransformationLayout, because this cast throws otherwise. The
            // shared-element transition starts from that view.
            TransformationCompat.startActivity(clickedView as TransformationLayout, intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_plan_details)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        // Nothing else in this class calls setResult, so a caller waiting for a result gets
        // RESULT_CANCELED however the screen closes.
        setResult(RESULT_CANCELED)

        // Both purchase-complete actions are handled the same way by purchaseCompleteReceiver. The
        // receiver is registered here and unregistered in onDestroy, so its lifetime matches the
        // activity.
        val filter = IntentFilter().apply {
            addAction("PURCHASE_COMPLETE_GO_TO_ACTIVE_PLAN")
            addAction("PURCHASE_COMPLETE_GO_TO_PLANS_TAB")
        }
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(purchaseCompleteReceiver, filter)

        // Shows the launcher's image at once, before the summary loads. A null URL falls back to
        // the default food drawable.
        Glide.with(this)
            .load(intent.getStringExtra(IMAGE_URL))
            .placeholder(R.drawable.default_image_food)
            .fallback(R.drawable.default_image_food)
            .into(findViewById<ImageView>(R.id.expandedImage))

        findViewById<ImageView>(R.id.activity_plan_search_back).setOnClickListener {
            // Closes with the reverse shared-element transition instead of a plain finish.
            finishAfterTransition()
        }

        findViewById<TextView>(R.id.activity_plan_details_title).text =
            intent.getStringExtra(PLAN_TITLE)
        findViewById<TextView>(R.id.activity_plan_details_desc).text =
            intent.getStringExtra(PLAN_DESC)
        // This first label comes only from whether an active plan exists. Once the summary
        // arrives, setupSubscribeButton replaces it based on purchaseButtonState.
        findViewById<TextView>(R.id.activity_plan_details_subscribe_button_1).setText(if (ActivePlanInfo.isActivePlanAvailable()) R.string.lbl_interested else R.string.subscribe_now)

        // The fraction is how far the app bar has collapsed. For example, a verticalOffset of -300
        // with a totalScrollRange of 300 gives 1f.
        findViewById<AppBarLayout>(R.id.activity_plan_details_app_bar).addOnOffsetChangedListener(
            AppBarLayout.OnOffsetChangedListener { appBarLayout, verticalOffset ->
                val value: Float = if (appBarLayout != null) {
                    (-verticalOffset).toFloat() / appBarLayout.totalScrollRange
                } else {
                    0f
                }
                // Only a fully collapsed bar (exactly 1f) switches to the light status bar with a
                // primary text tint for the back icon and preview label. Any partial collapse
                // restores white tints and clears the system UI flags.
                if (value == 1f) {
                    window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    findViewById<ImageView>(R.id.activity_plan_search_back).imageTintList =
                        ColorStateList.valueOf(
                            ContextCompat.getColor(
                                findViewById<AppBarLayout>(R.id.activity_plan_details_app_bar).context,
                                R.color.text_color_primary
                            )
                        )
                    findViewById<TextView>(R.id.activity_plan_details_preview).setTextColor(
                        ContextCompat.getColor(
                            findViewById<AppBarLayout>(R.id.activity_plan_details_app_bar).context,
                            R.color.text_color_primary
                        )
                    )
                } else {
                    window.decorView.systemUiVisibility = 0
                    findViewById<ImageView>(R.id.activity_plan_search_back).imageTintList = ColorStateList.valueOf(
                        ContextCompat.getColor(
                            findViewById<AppBarLayout>(R.id.activity_plan_details_app_bar).context,
                            R.color.plain_white
                        )
                    )
                    findViewById<TextView>(R.id.activity_plan_details_preview).setTextColor(
                        ContextCompat.getColor(
                            findViewById<AppBarLayout>(R.id.activity_plan_details_app_bar).context,
                            R.color.plain_white
                        )
                    )
                }
            })

        // The layout is allowed to draw behind the status bar, and the status bar is made
        // transparent, so the expanded image reaches the top edge.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
        )
        if (window != null) {
            window.statusBarColor = ContextCompat.getColor(this, android.R.color.transparent)
        }

        // The state is computed before the observers are registered, so setupSubscribeButton has a
        // value to read when the first summary is delivered.
        purchaseButtonState = determinePurchaseButtonState()

        // The view model is scoped to this activity, so the summary survives configuration
        // changes.
        val viewModel = ViewModelProvider(this).get(PlansMarketPlaceViewModel::class.java)
        // Each summary emission redraws the description, the button, the image and the list. It
        // also hides the loading spinner shown in the runIfAuthenticated block.
        viewModel.planDetailsLiveData.observe(this as LifecycleOwner) { planDetails ->
            planDetails?.let {
                findViewById<TextView>(R.id.activity_plan_details_desc).text =
                    it.planDesc

                // Clears any SKU-details observers this activity holds before the button is set up
                // again for the new summary.
                PurchasesManager.getSkuDetailsLiveData().removeObservers(this@PlanDetailsActivity)
                setupSubscribeButton(it.productIds)

                // The image is replaced only when the summary carries a URL. Otherwise the image
                // from the intent stays.
                it.imageUrl?.run {
                    Glide.with(this@PlanDetailsActivity)
                        .load(this)
                        .placeholder(R.drawable.default_image_food)
                        .fallback(R.drawable.default_image_food)
                        .into(findViewById<ImageView>(R.id.expandedImage))
                }

                findViewById<ProgressBar>(R.id.activity_plan_details_loading).visibility =
                    View.GONE

                // A fresh adapter and layout manager are attached on every emission, replacing the
                // previous list.
                val planDetailsAdapter =
                    PlanDetailsAdapter(this)
                planDetailsAdapter.items = it.items
                findViewById<RecyclerView>(R.id.activity_plan_details_list).adapter =
                    planDetailsAdapter
                findViewById<RecyclerView>(R.id.activity_plan_details_list).layoutManager =
                    LinearLayoutManager(this)
            }
        }
        // Any error logs a custom error event, shows a generic toast and closes the screen.
        viewModel.planDetailsErrorLiveData.observe(this as LifecycleOwner) { error ->
            error?.run {
                CommonEventsTracker.logCustomErrorEvent(
                    this@PlanDetailsActivity,
                    this@PlanDetailsActivity.javaClass.simpleName,
                    error
                )
                Toast.makeText(this@PlanDetailsActivity, R.string.generic_error, Toast.LENGTH_SHORT)
                    .show()
                finish()
            }
        }
        findViewById<TextView>(R.id.activity_plan_details_subscribe_button_1).setOnClickListener {
            // Takes the product IDs from the latest summary when the button is tapped. If no
            // summary has loaded yet, the list is empty.
            val productIds: List<String> = viewModel.planDetailsLiveData.value?.productIds?.toList() ?: arrayListOf()

            // SUBSCRIBE_NOW goes straight to the paywall. The three plan-starting states first ask
            // for confirmation. DISABLED and CURRENT_PLAN do nothing on tap.
            when (purchaseButtonState) {
                PurchaseButtonState.SUBSCRIBE_NOW -> presentSubscriptionOptions(ArrayList(productIds))
                PurchaseButtonState.FREE_PLAN, PurchaseButtonState.START_PLAN, PurchaseButtonState.SWITCH_PLAN -> {
                    val title = getString(R.string.would_you_like_to_start_plan, intent.getStringExtra(PLAN_TITLE))
                    // Only FREE_PLAN adds the charge notice. For the other states, null is passed
                    // as the dialog message.
                    val message = if (purchaseButtonState == PurchaseButtonState.FREE_PLAN) getString(R.string.you_will_be_charged) else null
                    val buttonOption = when (purchaseButtonState) {
                        PurchaseButtonState.SWITCH_PLAN -> getString(R.string.lbl_switch_plan)
                        PurchaseButtonState.FREE_PLAN -> getString(R.string.lbl_start_plan)
                        else -> getString(R.string.lbl_start_plan)
                    }
                    presentDialog(title, message, buttonOption) {
                        presentSubscriptionOptions(ArrayList(productIds))
                    }
                }
                else -> {

                }
            }
        }

        // The fetch runs only with a token. If there is no PLAN_ID extra, nothing is requested and
        // the spinner stays hidden.
        runIfAuthenticated { token ->
            intent.getStringExtra(PLAN_ID)?.let {
                viewModel.fetchPlanSummary(token, it)
                findViewById<ProgressBar>(R.id.activity_plan_details_loading).visibility =
                    View.VISIBLE
            }
        }

        // Opens the day-by-day preview sheet for this plan ID. It does nothing when the ID is
        // missing.
        findViewById<TextView>(R.id.activity_plan_details_preview).setOnClickListener {
            intent.getStringExtra(PLAN_ID)?.let {
                PlanPreviewFragment.newInstance(it)
                    .show(supportFragmentManager, null)
            }
        }
    }

    /**
     * Logs the screen view on every resume, not only once. Missing ID or title values are sent as
     * empty strings.
     */
    override fun onResume() {
        super.onResume()
        CommonEventsTracker.logCustomEvent(
            context = this@PlanDetailsActivity,
            eventName = "plan_details_screen_viewed",
            mapOf(
                "plan_id" to intent.getStringExtra(PLAN_ID)
                    .orEmpty(),
                "plan_name" to intent.getStringExtra(PLAN_TITLE).orEmpty(),
            ),
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registration in onCreate and the observer clearing in the summary
        // observer, so no receiver or observer outlives the activity.
        PurchasesManager.getSkuDetailsLiveData().removeObservers(this)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(purchaseCompleteReceiver)
    }

    /**
     * Reads subscription state from PurchasesManager and ActivePlanInfo at call time. Each branch
     * of the when below repeats the hasActiveSubscription check, so the first matching branch
     * decides.
     */
    private fun determinePurchaseButtonState(): PurchaseButtonState {
        val planId = intent.getStringExtra(PLAN_ID)
        val planName = intent.getStringExtra(PLAN_TITLE) ?: ""

        // Without a plan ID, the plan counts as not free.
        val isPlanFree = planId?.let { FirebaseRemoteConfigManager.isPlanFree(it) } ?: false

        // hasPurchases is a nullable Boolean. If getSubscriptionPlans returns null, neither ==
        // true nor == false matches, so the result falls to the else branch, which gives DISABLED.
        val hasPurchases = if (PurchasesManager.shouldShowSubscriptionPlans()) {
            PurchasesManager.getSubscriptionPlans()?.isNotEmpty()
        } else {
            PurchasesManager.getAllPurchasableSkus().isNotEmpty()
        }

        return when {
            // With a subscription and an active plan, the state is CURRENT_PLAN when the active
            // plan's name equals this title, and SWITCH_PLAN otherwise. A missing title is
            // compared as an empty string.
            PurchasesManager.hasActiveSubscription() && ActivePlanInfo.isActivePlanAvailable() -> {
                if (planName == ActivePlanInfo.getActivePlanName()) {
                    PurchaseButtonState.CURRENT_PLAN
                } else {
                    PurchaseButtonState.SWITCH_PLAN
                }
            }
            PurchasesManager.hasActiveSubscription() && !ActivePlanInfo.isActivePlanAvailable() -> {
                Log.d("PlanDetailsActivity", "User has an active subscription but no active plan. Show the start plan button.")
                PurchaseButtonState.START_PLAN
            }
            !PurchasesManager.hasActiveSubscription() && hasPurchases == false -> {
                PurchaseButtonState.DISABLED
            }
            // Without a subscription, anything to buy and a free plan gives FREE_PLAN. The same
            // case with a paid plan gives SUBSCRIBE_NOW, and nothing to buy gives DISABLED.
            !PurchasesManager.hasActiveSubscription() && hasPurchases == true && isPlanFree -> {
                PurchaseButtonState.FREE_PLAN
            }
            !PurchasesManager.hasActiveSubscription() && hasPurchases == true && !isPlanFree -> {
                PurchaseButtonState.SUBSCRIBE_NOW
            }
            else -> {
                Log.i("PlanDetailsActivity", "determinePurchaseButtonState: default case")
                PurchaseButtonState.DISABLED
            }
        }
    }

    /**
     * Applies the label, enabled flag, style and price text for purchaseButtonState. The
     * productIds parameter is not read in this method.
     */
    private fun setupSubscribeButton(productIds: List<String>) {
        Log.d("PlanDetailsActivity", "purchaseButtonState: $purchaseButtonState")
        when (purchaseButtonState) {
            PurchaseButtonState.SUBSCRIBE_NOW -> {
                // applyEnabledButtonStyle disables the button and hides the price. Each enabled
                // branch therefore sets isEnabled and the price visibility after calling it, and
                // that order must stay.
                applyEnabledButtonStyle()
                findViewById<TextView>(R.id.activity_plan_details_subscribe_button_1).isEnabled = true
                findViewById<TextView>(R.id.activity_plan_details_subscribe_button_1).text =
                    getString(R.string.subscribe_now)
                findViewById<TextView>(R.id.activity_plan_details_price).visibility = View.VISIBLE

                // With subscription plans, the price line comes from the offer eligibility string
                // across the pro plans: free-trial text, a discount headline, or the no-offer text
                // from Utils.
                if (PurchasesManager.shouldShowSubscriptionPlans()) {
                    val eligibilityType = Utils.getOfferEligibilityString()
                    when (eligibilityType) {
                        "free_trial" -> {
                            val proPlans = PurchasesManager.getProSubscriptionPlans()
                            val longestOffer = Utils.getLongestFreeTrialDurationFromSubscriptionPlans(proPlans)
                            findViewById<TextView>(R.id.activity_plan_details_price).text =
                                getString(R.string.free_trial_desc, longestOffer.toString())
                            findViewById<TextView>(R.id.activity_plan_details_subscribe_button_1).text =
                                getString(R.string.try_now_for_free)
                        }

                        "discount" -> {
                            val proPlans = PurchasesManager.getProSubscriptionPlans()
                            val discount =
                                Utils.getHighestDiscountOfferFromSubscriptionPlans(proPlans).toInt()
                            findViewById<TextView>(R.id.activity_plan_details_price).text =
                                "Get up to $discount % OFF"
                        }

                        else -> {
                            val proPlans = PurchasesManager.getProSubscriptionPlans()
                            val priceTextView = findViewById<TextView>(R.id.activity_plan_details_price)
                            Utils.applyNoOfferText(proPlans, priceTextView)
                        }
                    }
                } else {
                    // Pick the product with the lowest price per billing cycle
                    val productDetailsIterator = PurchasesManager.getAllPurchasableSkus().iterator()
                    // With no purchasable SKUs, the chosen SKU is null. Every lookup after that
                    // gets null through safe calls, and the discount defaults to 0.
                    val bestSKUIdentifier = if (!productDetailsIterator.hasNext()) {
                        null
                    } else {
                        var currentSKU = productDetailsIterator.next()
                        // A SKU's per-cycle price is the micros of its first non-zero pricing
                        // phase, divided by the value getBillingCyclePeriod returns for that
                        // offer. For example, 12_000_000 micros over a period of 12 gives
                        // 1_000_000. A SKU without a first offer or a non-zero phase gets 0L.
                        var currentSKUPrice = currentSKU.subscriptionOfferDetails?.get(0)
                            ?.let {
                                Utils.getNonZeroOffer(it.pricingPhases.pricingPhaseList)
                                    ?.let { pricingPhase ->
                                        val totalDuration =
                                            Utils.getBillingCyclePeriod(it.pricingPhases.pricingPhaseList)
                                        pricingPhase.priceAmountMicros / totalDuration
                                    }
                            } ?: 0L

                        while (productDetailsIterator.hasNext()) {
                            val nextSKU = productDetailsIterator.next()
                            val nextSKUPrice = nextSKU.subscriptionOfferDetails?.get(0)
                                ?.let {
                                    Utils.getNonZeroOffer(it.pricingPhases.pricingPhaseList)
                                        ?.let { pricingPhase ->
                                            val totalDuration =
                                                Utils.getBillingCyclePeriod(it.pricingPhases.pricingPhaseList)
                                            pricingPhase.priceAmountMicros / totalDuration
                                        }
                                } ?: 0L

                            // The swap happens only when the next price is strictly lower, so ties
                            // keep the earlier SKU. For example, prices of 5_000_000 then
                            // 1_000_000 keep the second SKU.
                            if (currentSKUPrice > nextSKUPrice) {
                                currentSKUPrice = nextSKUPrice
                                currentSKU = nextSKU
                            }
                        }
                        currentSKU
                    }
                    // A free trial comes first. Setting isFreeTrial here is the only place it
                    // changes, and the paywall launch forwards it. After this, the method returns.
                    if (Utils.isFreeTrialAvailable(bestSKUIdentifier?.subscriptionOfferDetails)) {
                        isFreeTrial = true
                        val longestOffer =
                            Utils.getLongestFreeTrialDuration(bestSKUIdentifier?.subscriptionOfferDetails)
                        findViewById<TextView>(R.id.activity_plan_details_price).text =
                            getString(R.string.free_trial_desc, longestOffer.toString())
                        findViewById<TextView>(R.id.activity_plan_details_subscribe_button_1).text =
                            getString(R.string.try_now_for_free)
                        return
                    }
                    val discount = bestSKUIdentifier?.subscriptionOfferDetails?.let { Utils.getHighestDiscountOffer(it) } ?: 0
                    // A non-zero highest discount is shown next, and the method returns.
                    if (discount != 0) {
                        findViewById<TextView>(R.id.activity_plan_details_price).text =
                            "Get up to $discount % OFF"
                        return
                    }
                    // Otherwise the price shows the first non-zero phase as a per-cycle amount.
                    // For example, 12_000_000 micros with a period of 12 gives 1_000_000 /
                    // 1_000_000f = 1.0, formatted with the currency's pattern and symbol. With no
                    // offer, both arguments become null and an empty string.
                    val firstOffer = Utils.getNonZeroOffer(
                        bestSKUIdentifier?.subscriptionOfferDetails?.get(0)?.pricingPhases?.pricingPhaseList
                    )
                    findViewById<TextView>(R.id.activity_plan_details_price).text =
                        getString(
                            R.string.starting_from_price,
                            firstOffer?.let { Utils.getCurrencySymbol(it.priceCurrencyCode) },
                            firstOffer?.let {
                                String.format(
                                    Utils.getPriceStringFormat(it.priceCurrencyCode),
                                    it.priceAmountMicros.toFloat() / Utils.getBillingCyclePeriod(
                                        it
                                    ) / 1_000_000f
                                )
                            } ?: "")
                }
            }

            // A free plan shows a visible price line with the free description instead of a price.
            PurchaseButtonState.FREE_PLAN -> {
                applyEnabledButtonStyle()
                findViewById<TextView>(R.id.activity_plan_details_subscribe_button_1).isEnabled = true
                findViewById<TextView>(R.id.activity_plan_details_subscribe_button_1).text =
                    getString(R.string.get_it_for_free)
                findViewById<TextView>(R.id.activity_plan_details_price).visibility = View.VISIBLE
                findViewById<TextView>(R.id.activity_plan_details_price).text =
                    getString(R.string.free_desc)
            }

            // START_PLAN and SWITCH_PLAN differ only in their label, and both hide the price line.
            PurchaseButtonState.START_PLAN -> {
                applyEnabledButtonStyle()
                findViewById<TextView>(R.id.activity_plan_details_subscribe_button_1).isEnabled = true
                findViewById<TextView>(R.id.activity_plan_details_subscribe_button_1).text =
                    getString(R.string.lbl_start_plan)
                findViewById<TextView>(R.id.activity_plan_details_price).visibility = View.GONE
            }

            PurchaseButtonState.SWITCH_PLAN -> {
                applyEnabledButtonStyle()
                findViewById<TextView>(R.id.activity_plan_details_subscribe_button_1).isEnabled = true
                findViewById<TextView>(R.id.activity_plan_details_subscribe_button_1).text =
                    getString(R.string.lbl_switch_plan)
                findViewById<TextView>(R.id.activity_plan_details_price).visibility = View.GONE
            }

            PurchaseButtonState.DISABLED -> {
                // In DISABLED and CURRENT_PLAN, the button stays disabled from the style call, and
                // a tap is also ignored by the click handler.
                applyEnabledButtonStyle(isEnabled = false)
                findViewById<TextView>(R.id.activity_plan_details_subscribe_button_1).text =
                    getString(R.string.subscribe_now)
                findViewById<TextView>(R.id.activity_plan_details_price).text =
                    getString(R.string.something_went_wrong)
            }

            PurchaseButtonState.CURRENT_PLAN -> {
                applyEnabledButtonStyle(isEnabled = false)
                findViewById<TextView>(R.id.activity_plan_details_subscribe_button_1).text =
                    getString(R.string.lbl_current_plan)
            }
        }
    }

    /**
     * Only the tint color depends on isEnabled. The enabled flag is cleared and the price hidden
     * either way, so callers restore both afterward when needed.
     */
    private fun applyEnabledButtonStyle(isEnabled: Boolean = true) {
        val disabledColor = Utils.getColor("#D8D8D8")
        val backgroundColor = if (isEnabled) Utils.getColor("#00B59C") else disabledColor
        findViewById<TextView>(R.id.activity_plan_details_subscribe_button_1).background.setTint(
            backgroundColor
        )
        findViewById<TextView>(R.id.activity_plan_details_subscribe_button_1).isEnabled = false
        findViewById<TextView>(R.id.activity_plan_details_price).visibility = View.GONE
    }

    /**
     * Builds a cancelable themed dialog. Cancel, back or an outside tap close it without running
     * the callback. The positive button runs onPositiveButtonTap before dismissing.
     */
    private fun presentDialog(
        title: String,
        message: String?,
        positiveButtonTitle: String,
        onPositiveButtonTap: () -> Unit,
    ) {
        val builder: AlertDialog.Builder =
            AlertDialog.Builder(this, R.style.MyDialogTheme)
        builder.setTitle(title)
        builder.setMessage(message)

        builder.setCancelable(true)

        builder.setNegativeButton(
            R.string.lbl_cancel
        ) { dialog, _ ->
            dialog.dismiss()
        }

        builder.setPositiveButton(positiveButtonTitle) { dialog, _ ->
            onPositiveButtonTap()
            dialog.dismiss()
        }

        builder.show()
    }

    /**
     * Stays false unless the non-subscription-plans free-trial path in setupSubscribeButton has
     * run. So a paywall opened before the summary loads is launched without the free-trial flag.
     */
    private var isFreeTrial = false
    /**
     * Opens the pro paywall with this plan's extras and the current button state, marking the plan
     * summary as the presenter. A missing plan ID is passed as an empty string.
     */
    override fun presentSubscriptionOptions(productIds: ArrayList<String>) {
        PaywallActivity.launchActivity(
            context = this,
            productIds = productIds,
            isFreeTrial = isFreeTrial,
            paywallType = PaywallType.Pro,
            personalize = false,
            planId = intent.getStringExtra(PLAN_ID).orEmpty(),
            planName = intent.getStringExtra(PLAN_TITLE),
            planTag = intent.getStringExtra(PLAN_TAG),
            purchaseButtonState = purchaseButtonState,
            presenter = PaywallPresenter.PLAN_SUMMARY
        )
    }

    /**
     * Shows the contact sheet for changing away from the named active plan.
     */
    override fun onPlanChangeListener(activePlanName: String) {
        ChangePlanContactFragment(activePlanName).show(supportFragmentManager, null)
    }

    /**
     * Both purchase-complete actions close this screen with the reverse transition. Any other
     * action is only logged.
     */
    private val purchaseCompleteReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Log.d("PlanDetailsActivity", "onReceive: ${intent.action}")
            when (intent.action) {
                "PURCHASE_COMPLETE_GO_TO_ACTIVE_PLAN", "PURCHASE_COMPLETE_GO_TO_PLANS_TAB" -> finishAfterTransition()
                else -> Log.d("PlanDetailsActivity", "received unsupported action: ${intent.action}")
            }
        }
    }

}
