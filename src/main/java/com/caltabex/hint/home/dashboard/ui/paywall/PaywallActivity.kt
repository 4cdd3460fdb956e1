/*
 * Shows a subscription paywall whose title, benefits and product ids arrive as intent extras, and
 * carries a purchase through one of three routes. In the Play Billing route a tapped option goes
 * to PurchasesManager.launchBillingFlow, and the result comes back as PURCHASE_* local broadcasts.
 * In the alternate billing route an ALTERNATE_BILLING_SELECTED broadcast opens a payment method
 * picker. PaywallViewModel then creates a backend subscription, Razorpay checkout collects
 * payment, and onPaymentSuccess asks the backend to verify it. Launches from plan details may skip
 * payment and activate the plan through PlansMarketPlaceViewModel. Every route ends in
 * handlePurchaseSuccess, handlePurchaseFailure or handlePurchaseCancelled, which swap the visible
 * containers and log tracking events from the selection fields.
 */
package com.caltabex.hint.home.dashboard.ui.paywall

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.android.billingclient.api.ProductDetails
import com.caltabex.hint.R
import com.caltabex.hint.billing.PurchasesManager
import com.caltabex.hint.billing.SubscriptionPlan
import com.caltabex.hint.common.CommonEventsTracker
import com.caltabex.hint.common.Hint
import com.caltabex.hint.common.Preferences
import com.caltabex.hint.common.Utils
import com.caltabex.hint.common.ui.AccessTokenExtensions.runIfAuthenticated
import com.caltabex.hint.home.dashboard.ui.paywall.server.model.PurchaseAction
import com.caltabex.hint.home.dashboard.ui.paywall.server.model.TrackPurchaseAction
import com.caltabex.hint.home.dashboard.ui.paywall.viewHolders.SubscriptionBenefitHolder
import com.caltabex.hint.home.dashboard.ui.paywall.viewHolders.SubscriptionOptionHolder
import com.caltabex.hint.home.dashboard.ui.plans.ActivePlanInfo
import com.caltabex.hint.home.dashboard.ui.plans.market.PlansMarketPlaceViewModel
import com.caltabex.hint.home.dashboard.ui.plans.market.PurchaseButtonState
import com.caltabex.hint.remoteconfig.FirebaseRemoteConfigManager
import com.caltabex.hint.tracking.TrackingEventParamKey
import com.razorpay.Checkout
import com.razorpay.PaymentData
import com.razorpay.PaymentResultWithDataListener
import java.util.TimeZone
import java.util.UUID
import org.json.JSONObject

/**
 * Acts as the listener for both option-selection callbacks and Razorpay payment results, so
 * Checkout.open(this, ...) reports back to onPaymentSuccess and onPaymentError on this same
 * instance.
 */
class PaywallActivity: AppCompatActivity(), SubscriptionOptionSelectedListener, PaymentResultWithDataListener {

    /**
     * Extra keys written by launchActivity and read back from intent by the lifecycle, UI and
     * tracking methods; a key renamed in one place must be renamed in the other.
     */
    companion object {

        private const val SKU_PRODUCT_IDS = "SKU_PRODUCT_IDS"
        private const val PLAN_ID = "PLAN_ID"
        private const val PLAN_NAME = "PLAN_NAME"
        private const val PAYWALL_TITLE = "PAYWALL_TITLE"
        private const val PAYWALL_SUBTITLE = "PAYWALL_SUBTITLE"
        private const val SUBSCRIPTION_BENEFITS = "SUBSCRIPTION_BENEFITS"
        private const val IS_FREE_TRIAL = "IS_FREE_TRIAL"
        private const val PURCHASE_BUTTON_STATE = "PURCHASE_BUTTON_STATE"
        private const val PAYWALL_TYPE = "PAYWALL_TYPE"
        private const val PERSONALIZE = "PERSONALIZE"
        private const val PRESENTER = "PRESENTER"
        /**
         * This key and SUBSCRIPTION_PLAN_ID are read from the ALTERNATE_BILLING_SELECTED
         * broadcast, not from the launching intent.
         */
        private const val EXTERNAL_TRANSACTION_TOKEN = "EXTERNAL_TRANSACTION_TOKEN"
        private const val SUBSCRIPTION_PLAN_ID = "SUBSCRIPTION_PLAN_ID"

        /**
         * Resolves the paywall copy when the screen is launched and passes it as extras, so the
         * activity never reads the content source itself. If Utils.fetchPaywallContent returns
         * null, nothing is started and the caller gets no signal.
         */
        fun launchActivity(
            context: Context,
            productIds: List<String>,
            isFreeTrial: Boolean,
            paywallType: PaywallType,
            personalize: Boolean = false,
            planId: String?,
            planName: String?,
            planTag: String?,
            purchaseButtonState: PurchaseButtonState?,
            presenter: PaywallPresenter
        ) {
            val paywallContent = Utils.fetchPaywallContent(context, paywallType, personalize, planTag)
            paywallContent?.let { content ->
                val paywallTitle = content.getString("title")
                val paywallSubTitle = content.getString("description")
                val subscriptionBenefitList: ArrayList<SubscriptionBenefit> =
                    Utils.populateSubscriptionBenefits(content.getJSONArray("benefits"))
                val intent = Intent(context, PaywallActivity::class.java)
                // Callers must pass an ArrayList instance, because this cast throws
                // ClassCastException for any other List implementation.
                intent.putStringArrayListExtra(SKU_PRODUCT_IDS, productIds as ArrayList<String>)
                intent.putExtra(PLAN_ID, planId)
                intent.putExtra(PLAN_NAME, planName)
                intent.putExtra(PAYWALL_TITLE, paywallTitle)
                intent.putExtra(PAYWALL_SUBTITLE, paywallSubTitle)
                // Uses the Serializable overload; setupPaywallUI reads it back with
                // getSerializableExtra and a cast to ArrayList<SubscriptionBenefit>.
                intent.putExtra(SUBSCRIPTION_BENEFITS, subscriptionBenefitList)
                intent.putExtra(IS_FREE_TRIAL, isFreeTrial)
                // May be null. isPresentedFromPlanDetails treats the launch as coming from plan
                // details only when this value, PLAN_ID and PLAN_NAME are all non-null.
                intent.putExtra(PURCHASE_BUTTON_STATE, purchaseButtonState)
                // Stored as the enum name string; setupPaywallUI and getTierType compare it
                // against the literals "Premium" and "Pro".
                intent.putExtra(PAYWALL_TYPE, paywallType.name)
                intent.putExtra(PERSONALIZE, personalize)
                // Every tracking method casts this extra back to PaywallPresenter without a null
                // check, so it must always be present.
                intent.putExtra(PRESENTER, presenter)
                context.startActivity(intent)
            }
        }
    }

    /**
     * Created on first access and scoped to this activity through ViewModelProvider(this), so its
     * LiveData outlives configuration changes.
     */
    private val plansMarketPlaceViewModel by lazy {
        ViewModelProvider(this)[PlansMarketPlaceViewModel::class.java]
    }

    private val paywallViewModel by lazy {
        ViewModelProvider(this)[PaywallViewModel::class.java]
    }

    /**
     * Filled once per setupPaywallUI call; both selection callbacks walk it so that only the row
     * matching the chosen item shows as selected.
     */
    private val viewHolders = ArrayList<SubscriptionOptionHolder>()
    /**
     * selectedProduct and selectedProductOfferItem drive the Play Billing route.
     * selectedSubscriptionPlan drives the Razorpay route, and when it is set it takes priority for
     * the tracked product id and the success text.
     */
    private var selectedProduct: ProductDetails? = null
    private var selectedProductOfferItem: ProductDetails.SubscriptionOfferDetails? = null
    private var selectedSubscriptionPlan: SubscriptionPlan? = null

    /**
     * Set by the payment method picker, then reused for the offer id in onPaymentSuccess, the
     * checkout prefill and the tracking payloads.
     */
    private var selectedPaymentMethod: String? = null

    // User entered phone number during payment method picking
    // Is used when user has not provided phone number during authentication
    private var userEnteredPhoneNumber: String? = null

    // Razorpay subscriptionId
    // Will be set after subscription is created in backend
    // After payment succeeds, this will be passed to verify purchase api
    // For verification
    private var razorpaySubscriptionId: String? = null

    // External transaction token
    // Will be set when alternate billing is selected
    // And is passed to verify purchase api
    // This is for razorpay payment only
    private var externalTransactionToken: String? = null

    /**
     * Receives Play Billing outcomes as local broadcasts and first hides the spinner that the
     * checkout button turned on.
     */
    private val purchaseStatusReceiver: BroadcastReceiver =
        object : BroadcastReceiver() {
            // Unknown actions are only logged and the UI is left as it is, but the spinner has
            // already been hidden.
            override fun onReceive(context: Context, intent: Intent?) {
                findViewById<ProgressBar>(R.id.paywall_loading).visibility = View.GONE
                Log.i("PaywallActivity", "Purchase status received - ${intent?.action}")
                when(intent?.action) {
                    "PURCHASE_INVALID" -> handlePurchaseFailure()
                    "PURCHASE_COMPLETE" -> handlePurchaseSuccess()
                    "PURCHASE_CANCELLED" -> handlePurchaseCancelled()
                    else -> Log.d("PaywallActivity", "Invalid purchase status" + intent?.action)
                }
            }
        }

    /**
     * Switches a purchase to Razorpay. The external transaction token is kept for the later
     * verification call, and the plan id is resolved through PurchasesManager before the picker
     * opens. A missing token, an unresolved plan or any other action ends on the failure screen.
     */
    private val alternateBillingSelectedReceiver: BroadcastReceiver =
        object: BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent?) {
                findViewById<ProgressBar>(R.id.paywall_loading).visibility = View.GONE
                Log.i("PaywallActivity", "Alternate billing selected - ${intent?.action}")
                when(intent?.action) {
                    "ALTERNATE_BILLING_SELECTED" -> {
                        val externalTransactionToken = intent.getStringExtra(EXTERNAL_TRANSACTION_TOKEN)
                        if(externalTransactionToken != null) {
                            // The qualified receiver is needed because the local val of the same
                            // name shadows the field.
                            this@PaywallActivity.externalTransactionToken = externalTransactionToken
                            val subscriptionPlanId = intent.getStringExtra(SUBSCRIPTION_PLAN_ID)
                            // Null either when the broadcast has no plan id or when
                            // PurchasesManager cannot resolve the id it carries.
                            val subscriptionPlan = subscriptionPlanId?.let {
                                PurchasesManager.getSubscriptionPlan(it)
                            }
                            if(subscriptionPlan != null) {
                                startAlternateBillingFlow(subscriptionPlan)
                            } else {
                                Log.e("PaywallActivity", "Subscription plan id is null")
                                handlePurchaseFailure()
                            }
                        } else {
                            Log.e("PaywallActivity", "External transaction token is null")
                            handlePurchaseFailure()
                        }
                    }
                    else -> {
                        Log.d("PaywallActivity", "Invalid alternate billing selected action" + intent?.action)
                        handlePurchaseFailure()
                    }
                }
            }
        }

    /**
     * Both receivers are registered before any route that can start a purchase, and they are
     * unregistered in onDestroy.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_paywall)

        val toolbar = findViewById<Toolbar>(R.id.paywall_toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)

        // No option has been picked yet at this point, so the button starts disabled; the
        // selection callbacks enable it.
        findViewById<AppCompatButton>(R.id.paywall_checkout).isEnabled = selectedProduct != null

        val intentFilter = IntentFilter()
        intentFilter.addAction("PURCHASE_INVALID")
        intentFilter.addAction("PURCHASE_CANCELLED")
        intentFilter.addAction("PURCHASE_COMPLETE")

        // Register for subscription purchase result from in-app purchase flow
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(purchaseStatusReceiver, intentFilter)

        val alternateBillingSelectedFilter = IntentFilter()
        alternateBillingSelectedFilter.addAction("ALTERNATE_BILLING_SELECTED")

        // Register for alternate billing selection
        // This is to support razorpay payments
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(alternateBillingSelectedReceiver, alternateBillingSelectedFilter)

        // A plan-details launch shows the normal paywall for SUBSCRIBE_NOW and otherwise activates
        // the plan on the server without any payment UI. Every other launch shows the paywall.
        when {
            isPresentedFromPlanDetails() -> {
                // The non-null cast holds because isPresentedFromPlanDetails has just checked that
                // this extra is present.
                val purchaseButtonState = intent.getSerializableExtra(PURCHASE_BUTTON_STATE) as PurchaseButtonState
                when(purchaseButtonState) {
                    PurchaseButtonState.SUBSCRIBE_NOW -> setupPaywallUI()
                    PurchaseButtonState.FREE_PLAN, PurchaseButtonState.START_PLAN, PurchaseButtonState.SWITCH_PLAN -> {
                        // The block receives the access token as it, which is passed to the
                        // activation request.
                        runIfAuthenticated {
                            findViewById<ProgressBar>(R.id.paywall_loading).visibility = View.VISIBLE
                            val now = System.currentTimeMillis()
                            val timeZone = TimeZone.getDefault()
                            val timeZoneOffset = timeZone.getOffset(now)
                            // The local offset is subtracted from the current time before
                            // formatting. For example, with an offset of 19,800,000 ms, the value
                            // is shifted back by 19,800,000 ms.
                            val currentDateTime = Utils.getDateInServerFormat(now - timeZoneOffset)
                            // The empty fallback is not reached on this branch, because
                            // isPresentedFromPlanDetails already required PLAN_ID.
                            plansMarketPlaceViewModel.activatePlan(
                                planId = intent.getStringExtra(PLAN_ID) ?: "",
                                token = it,
                                date = currentDateTime
                            )
                        }
                    }
                    else -> {
                        // Returning here skips the observers and the Checkout preload because the
                        // activity is closing; onDestroy still unregisters the receivers
                        // registered above.
                        Log.i("PaywallActivity", "Invalid purchase button state: $purchaseButtonState")
                        finishAfterTransition()
                        return
                    }
                }
            }
            else -> setupPaywallUI()
        }

        // These observers are attached after the activation request starts. LiveData still
        // delivers its latest value to a new active observer, so an early result is not lost.
        observePlansMarketPlaceViewModel()
        observePaywallViewModel()

        // Preload Checkout for alternative payment methods
        Checkout.preload(this)

        // The dismiss event is logged before finishing, while intent extras are still used for the
        // payload.
        findViewById<ImageView>(R.id.paywall_close).setOnClickListener {
            Log.d("PaywallActivity", "Close button clicked")
            trackPaywallDismissEvent()
            finishAfterTransition()
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs every time the activity comes back to the foreground, including the return from
        // billing or checkout screens, so one visit can log several views.
        trackPaywallViewedEvent()
    }

    /**
     * The dismiss event is logged after super.onBackPressed() starts finishing; the intent is
     * still readable at that point.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        trackPaywallDismissEvent()
    }

    /**
     * Pairs with the two registrations in onCreate; without it the anonymous receivers would keep
     * a reference to this activity after it is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(purchaseStatusReceiver)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(alternateBillingSelectedReceiver)
    }

    /**
     * Play Billing selection: it stores the product and offer that the checkout button uses, and
     * marks the matching row by ProductDetails equality.
     */
    override fun onSelectingSubscriptionOptionForPurchase(
        productDetails: ProductDetails,
        subscriptionOfferDetails: ProductDetails.SubscriptionOfferDetails,
        purchaseDescription: String
    ) {
        // An empty description falls back to the generic availability text.
        findViewById<TextView>(R.id.paywall_checkout_button_footnote).text =
            purchaseDescription.ifEmpty { getString(R.string.instantly_available) }
        selectedProduct = productDetails
        selectedProductOfferItem = subscriptionOfferDetails
        viewHolders.forEach {
            it.itemView.isSelected = (it.productDetails == productDetails)
        }
        trackPurchaseOptionSelectedEvent(selectedProduct?.productId ?: "")
        findViewById<AppCompatButton>(R.id.paywall_checkout).isEnabled = selectedProduct != null
    }

    /**
     * Razorpay plan selection: it stores the plan and marks the row whose subscriptionPlan equals
     * it. The button state then follows selectedSubscriptionPlan instead of selectedProduct.
     */
    override fun onSelectingSubscriptionOptionForPurchase(
        subscriptionPlan: SubscriptionPlan,
        purchaseDescription: String
    ) {
        findViewById<TextView>(R.id.paywall_checkout_button_footnote).text =
            purchaseDescription.ifEmpty { getString(R.string.instantly_available) }
        selectedSubscriptionPlan = subscriptionPlan
        viewHolders.forEach {
            it.itemView.isSelected = (it.subscriptionPlan == subscriptionPlan)
        }
        trackPurchaseOptionSelectedEvent(selectedSubscriptionPlan?.planId ?: "")
        findViewById<AppCompatButton>(R.id.paywall_checkout).isEnabled = selectedSubscriptionPlan != null
    }

    /**
     * Connects the backend steps of the Razorpay route: a created subscription opens checkout, and
     * a verified payment ends on success or failure.
     */
    private fun observePaywallViewModel() {
        paywallViewModel.createSubscriptionLiveData.observe(this) {
            findViewById<ProgressBar>(R.id.paywall_loading).visibility = View.GONE
            if(it != null) {
                // Must be stored before initiateCheckout, which reads the field. The same id is
                // sent again in onPaymentSuccess for verification.
                razorpaySubscriptionId = it.subscriptionId
                initiateCheckout()
            } else {
                CommonEventsTracker.logCustomErrorEvent(this, javaClass.simpleName, "Razorpay subscription id is null")
                handlePurchaseFailure()
            }
        }
        paywallViewModel.createSubscriptionErrorLiveData.observe(this) { error ->
            findViewById<ProgressBar>(R.id.paywall_loading).visibility = View.GONE
            // Null or empty error values are ignored, so only a real message moves the screen to
            // failure.
            if(!error.isNullOrEmpty()) {
                CommonEventsTracker.logCustomErrorEvent(this, javaClass.simpleName, error)
                handlePurchaseFailure()
            }
        }
        paywallViewModel.verifySubscriptionPurchaseLiveData.observe(this) {
            findViewById<ProgressBar>(R.id.paywall_loading).visibility = View.GONE
            // Success requires both a response and acknowledged == true; a null or unacknowledged
            // response is treated as failure.
            if(it != null && it.acknowledged) {
                handlePurchaseSuccess()
            } else {
                handlePurchaseFailure()
            }
        }
        // Unlike the create-subscription error observer, this one sends any emission to failure,
        // whatever its content.
        paywallViewModel.verifySubscriptionPurchaseErrorLiveData.observe(this) { error ->
            findViewById<ProgressBar>(R.id.paywall_loading).visibility = View.GONE
            CommonEventsTracker.logCustomErrorEvent(this, javaClass.simpleName, error)
            handlePurchaseFailure()
        }
    }

    /**
     * Checkout reported a payment. The spinner stays visible until one of the verification
     * observers answers, and missing PaymentData fields are sent as empty strings.
     */
    override fun onPaymentSuccess(razorpayPaymentId: String?, data: PaymentData?) {
        findViewById<ProgressBar>(R.id.paywall_loading).visibility = View.VISIBLE
        val externalPaymentId = data?.paymentId ?: ""
        val signature = data?.signature ?: ""
        val orderId = data?.orderId ?: ""
        // Only plan-details launches carry PLAN_ID. UUID.fromString throws
        // IllegalArgumentException if the extra is not in UUID form.
        val planId = if(intent.getStringExtra(PLAN_ID) != null) {
            UUID.fromString(intent.getStringExtra(PLAN_ID))
        } else {
            null
        }
        // Built from the same plan and payment method as the createSubscription call, so
        // verification refers to the same offer that was used to create the subscription.
        val subscriptionOfferId = selectedSubscriptionPlan?.let {
            Utils.getSubscriptionOfferId(it, selectedPaymentMethod ?: "")
        }
        // Verification needs the token from the ALTERNATE_BILLING_SELECTED broadcast; without it
        // the payment goes to the failure path and is not verified.
        externalTransactionToken?.let { token ->
            runIfAuthenticated {
                paywallViewModel.verifySubscriptionPurchase(
                    token = it,
                    externalTransactionToken = token,
                    paymentId = externalPaymentId,
                    orderId = orderId,
                    signature = signature,
                    subscriptionId = razorpaySubscriptionId ?: "",
                    planId = selectedSubscriptionPlan?.planId ?: "",
                    offerId = subscriptionOfferId,
                    hintPlanId = planId
                )
            }
        } ?: run {
            CommonEventsTracker.logCustomErrorEvent(this, javaClass.simpleName, "External transaction token is null")
            handlePurchaseFailure()
        }
    }

    /**
     * Error code 0 is treated as a cancellation, which returns the user to the options; every
     * other code shows the failure screen.
     */
    override fun onPaymentError(errorCode: Int, response: String?, data: PaymentData?) {
        when(errorCode) {
            0 -> handlePurchaseCancelled()
            else -> handlePurchaseFailure()
        }
    }

    /**
     * Opens Razorpay checkout for the backend subscription created earlier. It needs
     * razorpaySubscriptionId from the create-subscription observer and an API key from
     * PurchasesManager, and fails when either is missing.
     */
    private fun initiateCheckout() {
        findViewById<ProgressBar>(R.id.paywall_loading).visibility = View.GONE
        runIfAuthenticated {
            val subscriptionId = razorpaySubscriptionId
            if(subscriptionId != null) {
                val razorpayApiKey = PurchasesManager.getRazorpayApiKey()
                if(razorpayApiKey != null) {
                    val options = JSONObject()
                    // Name and description come from the plan chosen in startAlternateBillingFlow,
                    // falling back to empty strings.
                    options.put("name", selectedSubscriptionPlan?.name ?: "")
                    options.put("description", selectedSubscriptionPlan?.description ?: "")
                    options.put("image", "https://cdn.example/images/app_logo_green_background.webp")
                    // Ties the checkout to the recurring backend subscription rather than to a
                    // one-off order.
                    options.put("subscription_id", subscriptionId)
                    options.put("recurring", 1)
                    val theme = JSONObject()
                    theme.put("color", "#00B59C")
                    theme.put("hide_topbar", true)
                    theme.put("backdrop_color", "#F5F6FA")
                    options.put("theme", theme)
                    val modal = JSONObject()
                    modal.put("confirm_close", true)
                    options.put("modal", modal)
                    val prefill = JSONObject()
                    // The email is added to prefill only when the access token yields one.
                    Utils.getEmailFromToken(it)?.let { email -> prefill.put("email", email) }

                    // Prefer the phone number from the token, otherwise the one entered in the picker
                    Utils.getPhoneNumberFromToken(it)?.let { phoneNumber ->
                        prefill.put("contact", phoneNumber.toString())
                    } ?: userEnteredPhoneNumber?.let { enteredPhoneNumber ->
                        prefill.put("contact", enteredPhoneNumber)
                    }

                    // Sent in lower case, so a picker value such as "Card" becomes "card".
                    selectedPaymentMethod?.let { paymentMethod ->
                        prefill.put("method", paymentMethod.lowercase())
                    }
                    options.put("prefill", prefill)
                    // A new Checkout is created for each attempt, and the key must be set before
                    // open is called.
                    val checkout = Checkout()
                    checkout.setKeyID(razorpayApiKey)
                    checkout.open(this, options)
                } else {
                    CommonEventsTracker.logCustomErrorEvent(this, javaClass.simpleName, "Razorpay key is null")
                    handlePurchaseFailure()
                }
            } else {
                CommonEventsTracker.logCustomErrorEvent(this, javaClass.simpleName, "Razorpay subscription id is null")
                handlePurchaseFailure()
            }
        }
    }

    /**
     * Handles direct plan activation. Only a value of true counts as success, and the plan name is
     * recorded in ActivePlanInfo before the success screen appears.
     */
    private fun observePlansMarketPlaceViewModel() {
        plansMarketPlaceViewModel.activatePlanLiveData.observe(this) {
            if(it == true) {
                intent.getStringExtra(PLAN_NAME)?.let {
                    planName -> ActivePlanInfo.setActivePlanAvailable(planName)
                }
                handlePurchaseSuccess()
            }
        }
        // As in the create-subscription observer, null or empty errors are ignored.
        plansMarketPlaceViewModel.activatePlanErrorLiveData.observe(this) { error ->
            if(!error.isNullOrEmpty()) {
                CommonEventsTracker.logCustomErrorEvent(this, javaClass.simpleName, error)
                handlePurchaseFailure()
            }
        }
    }

    /**
     * Hides the options, benefits and success views and shows the failure container, whose button
     * only closes the screen. When activatingPlan is true, the failure is shown without the two
     * tracking calls.
     */
    private fun handlePurchaseFailure(activatingPlan: Boolean = false) {
        Log.d("PaywallActivity", "handlePurchaseFailure")
        findViewById<ConstraintLayout>(R.id.subscription_option_container).visibility = View.GONE
        findViewById<LinearLayout>(R.id.paywall_subscription_benefits_container).visibility = View.GONE
        findViewById<LinearLayout>(R.id.paywall_subscription_options_container).visibility = View.GONE
        findViewById<LinearLayout>(R.id.paywall_success_container).visibility = View.GONE
        findViewById<LinearLayout>(R.id.paywall_failure_container).visibility = View.VISIBLE
        findViewById<AppCompatButton>(R.id.paywall_failure_continue).setOnClickListener {
            finishAfterTransition()
        }
        if(!activatingPlan) {
            trackPurchaseFailedEvent()
            // The location label is "PlanDetails" when all three plan extras are present and
            // "Onboarding" otherwise.
            trackPurchaseAction("FAILED", if(isPresentedFromPlanDetails()) "PlanDetails" else "Onboarding")
        }
    }

    /**
     * Unlike failure, a cancellation restores the option screen so the user can pick again. The
     * action string sent is "CANCELED".
     */
    private fun handlePurchaseCancelled() {
        findViewById<ConstraintLayout>(R.id.subscription_option_container).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.paywall_subscription_benefits_container).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.paywall_subscription_options_container).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.paywall_success_container).visibility = View.GONE
        findViewById<LinearLayout>(R.id.paywall_failure_container).visibility = View.GONE
        trackPurchaseCancelledEvent()
        trackPurchaseAction("CANCELED", if(isPresentedFromPlanDetails()) "PlanDetails" else "Onboarding")
    }

    /**
     * Refreshes PurchasesManager with the token. Plan-details launches then fetch the plan status
     * and wait for the next activePlanAvailableLiveData emission before showing success; the
     * emitted value itself is not inspected.
     */
    private fun handlePurchaseSuccess() {
        runIfAuthenticated {
            PurchasesManager.init(it, true)
            if(isPresentedFromPlanDetails()) {
                ActivePlanInfo.fetchUserPlanStatus(System.currentTimeMillis(), it)
                findViewById<ProgressBar>(R.id.paywall_loading).visibility = View.VISIBLE
                ActivePlanInfo.activePlanAvailableLiveData.observe(this) { _ ->
                    findViewById<ProgressBar>(R.id.paywall_loading).visibility = View.GONE
                    presentSuccessStatus { sendPresentActivePlanBroadcastMessage() }
                    trackPurchaseCompletedEvent()
                }
            } else {
                // Other launches show success at once, and the continue button asks the host to
                // switch to the plans tab.
                presentSuccessStatus { sendNavigateToPlansTabBroadcastMessage() }
                trackPurchaseCompletedEvent()
            }
        }
    }

    /**
     * Builds the paywall from the launch extras. Benefits are cleared before they are added so a
     * rebuild does not duplicate them, and the options container only becomes visible after every
     * row exists.
     */
    private fun setupPaywallUI() {
        val paywallTitle = intent.getStringExtra(PAYWALL_TITLE)
        findViewById<TextView>(R.id.paywall_title).text = paywallTitle

        val paywallSubTitle = intent.getStringExtra(PAYWALL_SUBTITLE)
        findViewById<TextView>(R.id.paywall_subtitle).text = paywallSubTitle

        // SUBSCRIPTION_BENEFITS is always written by launchActivity; the cast throws if the extra
        // is missing.
        val subscriptionBenefitList = intent.getSerializableExtra(SUBSCRIPTION_BENEFITS) as ArrayList<SubscriptionBenefit>
        findViewById<LinearLayout>(R.id.paywall_subscription_benefits_container).removeAllViews()
        for (benefit in subscriptionBenefitList) {
            val holder = SubscriptionBenefitHolder(findViewById<LinearLayout>(R.id.paywall_subscription_benefits_container))
            holder.bind(benefit)
            findViewById<LinearLayout>(R.id.paywall_subscription_benefits_container).addView(holder.itemView)
        }

        // Any value other than "Premium", including null, gets the Pro title and icon.
        if(intent.getStringExtra(PAYWALL_TYPE) == "Premium") {
            findViewById<TextView>(R.id.tierTypeTitle).text = getString(R.string.hint_premium)
            findViewById<ImageView>(R.id.tierTypeImageView).setImageResource(R.drawable.ic_hint_premium_icon)
        } else {
            findViewById<TextView>(R.id.tierTypeTitle).text = getString(R.string.hint_pro)
            findViewById<ImageView>(R.id.tierTypeImageView).setImageResource(R.drawable.ic_hint_pro_icon)
        }

        val isFreeTrial = intent.getBooleanExtra(IS_FREE_TRIAL, false)
        // Only the button label changes; the purchase flow is the same.
        if(isFreeTrial) {
            findViewById<AppCompatButton>(R.id.paywall_checkout).text = getString(R.string.start_your_free_trial)
        }

        val productIds = intent.getStringArrayListExtra(SKU_PRODUCT_IDS)
        // Without product ids there is nothing to sell, so the screen closes.
        if(productIds == null) {
            finishAfterTransition()
            return
        }

        val purchasableSku = PurchasesManager.getPurchasableSku(productIds)

        // Products are ordered by the recurring price, taken as the last pricing phase of the
        // first offer. For example, prices of 99,000,000 and 199,000,000 micros sort as 99 then
        // 199 in ascending mode, and the first product becomes the highlighted one. Null prices
        // sort first when ascending and last when descending.
        val productDetailList = if(FirebaseRemoteConfigManager.isSubscriptionOptionsInAscendingOrder()) {
            purchasableSku.sortedBy {
                it.subscriptionOfferDetails?.firstOrNull()?.pricingPhases?.pricingPhaseList?.lastOrNull()?.priceAmountMicros
            }
        } else {
            purchasableSku.sortedByDescending {
                it.subscriptionOfferDetails?.firstOrNull()?.pricingPhases?.pricingPhaseList?.lastOrNull()?.priceAmountMicros
            }
        }
        // At least one purchasable product is required, because first() throws
        // NoSuchElementException on an empty list.
        val highlightedProduct = productDetailList.first()

        for (product in productDetailList) {
            val holder = SubscriptionOptionHolder(findViewById<LinearLayout>(R.id.paywall_subscription_options_container), this)
            holder.itemView.id = View.generateViewId()
            // Every purchasable product must carry subscriptionOfferDetails, because !! throws
            // otherwise. Utils.getOfferForUser picks the offer that the row displays.
            holder.bind(highlightedProduct, product, Utils.getOfferForUser(product.subscriptionOfferDetails!!))
            viewHolders.add(holder)
            findViewById<LinearLayout>(R.id.paywall_subscription_options_container).addView(holder.itemView)
        }

        // Nothing happens until a Play product is selected. The initiated event is logged whenever
        // a product is selected, but billing launches only when its offer is also set.
        findViewById<AppCompatButton>(R.id.paywall_checkout).setOnClickListener {
            if(selectedProduct != null) {
                if(selectedProductOfferItem != null) {
                    findViewById<ProgressBar>(R.id.paywall_loading).visibility = View.VISIBLE
                    // These values are copied into locals so the auth callback uses the selection
                    // as it was at click time.
                    val productDetails = selectedProduct!!
                    val subscriptionOfferDetails = selectedProductOfferItem!!
                    runIfAuthenticated { token ->
                        PurchasesManager.launchBillingFlow(this, token, productDetails, subscriptionOfferDetails)
                    }
                }
                trackPurchaseInitiatedEvent()
            }
        }

        findViewById<ConstraintLayout>(R.id.subscription_option_container).visibility = View.VISIBLE
    }

    /**
     * Runs after the alternate billing broadcast. It opens the payment method picker and, once a
     * method is chosen, asks the backend to create a subscription. The response arrives at
     * createSubscriptionLiveData, which leads to initiateCheckout.
     */
    private fun startAlternateBillingFlow(subscriptionPlan: SubscriptionPlan) {
        Log.i("PaywallActivity", "Starting alternate billing flow")
        selectedSubscriptionPlan = subscriptionPlan
        runIfAuthenticated {
            selectedSubscriptionPlan?.let { subscriptionPlan ->
                val isPhoneNumberRequired = Utils.getPhoneNumberFromToken(it) == null && userEnteredPhoneNumber.isNullOrEmpty()
                val paymentMethodPickerDialog = PaymentMethodPickerFragment.launchPicker(
                    this,
                    subscriptionPlan,
                    Utils.getOfferEligibilityString(),
                    isPhoneNumberRequired
                )
                paymentMethodPickerDialog.show(supportFragmentManager, null)
                // Dismissing the picker hides the spinner, which covers the case where the user
                // closes it without choosing a method.
                paymentMethodPickerDialog.setOnDismissListener {
                    findViewById<ProgressBar>(R.id.paywall_loading).visibility = View.GONE
                }
                // Both values are kept for later use by initiateCheckout, onPaymentSuccess and the
                // tracking payloads.
                paymentMethodPickerDialog.setPaymentMethodSelectedListener { paymentMethod, phoneNumber ->
                    selectedPaymentMethod = paymentMethod
                    userEnteredPhoneNumber = phoneNumber
                    findViewById<ProgressBar>(R.id.paywall_loading).visibility = View.VISIBLE
                    runIfAuthenticated { token ->
                        paywallViewModel.createSubscription(
                            token,
                            subscriptionPlan.planId,
                            Utils.getSubscriptionOfferId(subscriptionPlan, paymentMethod)
                        )
                    }
                    trackPurchaseInitiatedEvent()
                }
            }
        }
    }

    /**
     * Shows only the success container. The item name comes from the Razorpay plan when one was
     * selected, and otherwise from the Play product title.
     */
    private fun presentSuccessStatus(onContinueClicked: () -> Unit) {
        findViewById<LinearLayout>(R.id.paywall_subscription_options_container).visibility = View.GONE
        findViewById<ConstraintLayout>(R.id.subscription_option_container).visibility = View.GONE
        findViewById<LinearLayout>(R.id.paywall_subscription_benefits_container).visibility = View.GONE
        findViewById<LinearLayout>(R.id.paywall_failure_container).visibility = View.GONE
        findViewById<LinearLayout>(R.id.paywall_success_container).visibility = View.VISIBLE
        val itemName = if(selectedSubscriptionPlan != null) {
            selectedSubscriptionPlan?.name ?: ""
        } else {
            selectedProduct?.title ?: ""
        }
        findViewById<TextView>(R.id.paywall_success_text).text = getString(R.string.subscription_purchase_success_1, itemName)
        // The store intro is marked as shown only for launches that do not come from plan details.
        if(!isPresentedFromPlanDetails()) {
            Preferences.setHintStoreIntroShown(this)
        }
        // The caller's callback runs before finishing, so its broadcast goes out while this
        // activity still exists.
        findViewById<AppCompatButton>(R.id.paywall_success_continue).setOnClickListener {
            onContinueClicked()
            finishAfterTransition()
        }
    }

    /**
     * finishAfterTransition only schedules the finish, so the broadcast on the following lines is
     * still sent.
     */
    private fun sendPresentActivePlanBroadcastMessage() {
        finishAfterTransition()
        Log.d("PaywallActivity", "Sending broadcast message to present active plan")
        LocalBroadcastManager.getInstance(this)
            .sendBroadcast(Intent("PURCHASE_COMPLETE_GO_TO_ACTIVE_PLAN"))
    }

    /**
     * Same pattern as the active-plan message, but it asks the host to open the plans tab.
     */
    private fun sendNavigateToPlansTabBroadcastMessage() {
        finishAfterTransition()
        Log.d("PaywallActivity", "Sending broadcast message to navigate to plans tab")
        LocalBroadcastManager.getInstance(this)
            .sendBroadcast(Intent("PURCHASE_COMPLETE_GO_TO_PLANS_TAB"))
    }

    /**
     * Only launches whose caller passed non-null planId, planName and purchaseButtonState to
     * launchActivity satisfy this check.
     */
    private fun isPresentedFromPlanDetails(): Boolean {
        // Ensure all these keys are not null,
        // Which is required for activating the plan
        return intent.getStringExtra(PLAN_ID) != null && intent.getStringExtra(PLAN_NAME) != null
                && intent.getSerializableExtra(PURCHASE_BUTTON_STATE) != null
    }

    /**
     * Sent only when remote config enables it. Only the Play product id is used, and it falls back
     * to an empty string.
     */
    private fun trackPurchaseAction(action: String, purchaseLocation: String) {
        if(FirebaseRemoteConfigManager.shouldTrackPurchaseActions()) {
            val productId = selectedProduct?.productId ?: ""
            val trackPurchaseAction = TrackPurchaseAction(
                action = PurchaseAction(type = action, location = purchaseLocation),
                productId = productId
            )
            runIfAuthenticated { token ->
                PurchasesManager.trackPurchaseAction(token, trackPurchaseAction)
            }
        } else {
            Log.d("PaywallActivity", "Purchase action tracking disabled")
        }
    }

    /**
     * Uses the same parameter set as the dismiss event, so the two can be compared by location,
     * tier and product ids.
     */
    private fun trackPaywallViewedEvent() {
        val tierType = getTierType()
        val presenter = intent.getSerializableExtra(PRESENTER) as PaywallPresenter
        val productIds = intent.getStringArrayListExtra(SKU_PRODUCT_IDS) ?: emptyList<String>()
        CommonEventsTracker.logCustomEvent(
            this, "paywall_screen_viewed", mapOf(
                TrackingEventParamKey.OFFER_ELIGIBILITY.value to Utils.getOfferEligibilityString(),
                TrackingEventParamKey.LOCATION.value to presenter.value,
                TrackingEventParamKey.TIER_TYPE.value to tierType,
                TrackingEventParamKey.PRODUCT_IDS.value to productIds
            )
        )
    }

    /**
     * A missing product id list is sent as an empty list rather than omitted.
     */
    private fun trackPaywallDismissEvent() {
        val presenter = intent.getSerializableExtra(PRESENTER) as PaywallPresenter
        val type = getTierType()
        val productIds = intent.getStringArrayListExtra(SKU_PRODUCT_IDS) ?: emptyList<String>()
        CommonEventsTracker.logCustomEvent(
            this, "paywall_screen_dismissed", mapOf(
                TrackingEventParamKey.OFFER_ELIGIBILITY.value to Utils.getOfferEligibilityString(),
                TrackingEventParamKey.LOCATION.value to presenter.value,
                TrackingEventParamKey.TIER_TYPE.value to type,
                TrackingEventParamKey.PRODUCT_IDS.value to productIds
            )
        )
    }

    /**
     * The product id follows getProductId, and the payment method is added only after the Razorpay
     * picker has set one.
     */
    private fun trackPurchaseInitiatedEvent() {
        val tierType = getTierType()
        val presenter = intent.getSerializableExtra(PRESENTER) as PaywallPresenter
        val productId = getProductId()
        val payload =  mutableMapOf(
            TrackingEventParamKey.SELECTED_PRODUCT_ID.value to productId,
            TrackingEventParamKey.OFFER_ELIGIBILITY.value to Utils.getOfferEligibilityString(),
            TrackingEventParamKey.TIER_TYPE.value to tierType,
            TrackingEventParamKey.LOCATION.value to presenter.value,
            TrackingEventParamKey.DATE.value to Utils.getCurrentDateInISO8601()
        )
        selectedPaymentMethod?.let {
            payload[TrackingEventParamKey.PAYMENT_METHOD.value] = it
        }
        CommonEventsTracker.logCustomEvent(this, "purchase_initiated", payload)
    }

    /**
     * The payload matches the failed and completed events so the outcomes can be compared; the
     * payment method is added only when present.
     */
    private fun trackPurchaseCancelledEvent() {
        val tierType = getTierType()
        val presenter = intent.getSerializableExtra(PRESENTER) as PaywallPresenter
        val productId = getProductId()
        val payload = mutableMapOf(
            TrackingEventParamKey.OFFER_ELIGIBILITY.value to Utils.getOfferEligibilityString(),
            TrackingEventParamKey.LOCATION.value to presenter.value,
            TrackingEventParamKey.TIER_TYPE.value to tierType,
            TrackingEventParamKey.SELECTED_PRODUCT_ID.value to productId,
            TrackingEventParamKey.DATE.value to Utils.getCurrentDateInISO8601()
        ).apply {
            selectedPaymentMethod?.let {
                put(TrackingEventParamKey.PAYMENT_METHOD.value, it)
            }
        }
        CommonEventsTracker.logCustomEvent(Hint.applicationContext, "purchase_canceled", payload)
    }

    /**
     * Called from handlePurchaseFailure, so every failure route, including checkout errors and
     * backend errors, ends up here.
     */
    private fun trackPurchaseFailedEvent() {
        val tierType = getTierType()
        val presenter = intent.getSerializableExtra(PRESENTER) as PaywallPresenter
        val productId = getProductId()
        val payload = mutableMapOf(
            TrackingEventParamKey.OFFER_ELIGIBILITY.value to Utils.getOfferEligibilityString(),
            TrackingEventParamKey.LOCATION.value to presenter.value,
            TrackingEventParamKey.TIER_TYPE.value to tierType,
            TrackingEventParamKey.SELECTED_PRODUCT_ID.value to productId,
            TrackingEventParamKey.DATE.value to Utils.getCurrentDateInISO8601()
        ).apply {
            selectedPaymentMethod?.let {
                put(TrackingEventParamKey.PAYMENT_METHOD.value, it)
            }
        }
        CommonEventsTracker.logCustomEvent(Hint.applicationContext, "purchase_failed", payload)
    }

    /**
     * On the plan-details route this fires only after the plan-status emission arrives; on other
     * routes it fires as soon as success is shown.
     */
    private fun trackPurchaseCompletedEvent() {
        val tierType = getTierType()
        val presenter = intent.getSerializableExtra(PRESENTER) as PaywallPresenter
        val productId = getProductId()
        val payload = mutableMapOf(
            TrackingEventParamKey.OFFER_ELIGIBILITY.value to Utils.getOfferEligibilityString(),
            TrackingEventParamKey.LOCATION.value to presenter.value,
            TrackingEventParamKey.TIER_TYPE.value to tierType,
            TrackingEventParamKey.SELECTED_PRODUCT_ID.value to productId,
            TrackingEventParamKey.DATE.value to Utils.getCurrentDateInISO8601()
        ).apply {
            selectedPaymentMethod?.let {
                put(TrackingEventParamKey.PAYMENT_METHOD.value, it)
            }
        }
        CommonEventsTracker.logCustomEvent(Hint.applicationContext, "purchase_completed", payload)
    }

    /**
     * If a Play product was tapped and a Razorpay plan was later chosen, the plan id is reported.
     */
    private fun getProductId(): String {
        // Prioritize subscriptionPlanId over productId
        return selectedSubscriptionPlan?.planId ?: selectedProduct?.productId ?: ""
    }

    /**
     * "Premium" maps to Premium and "Pro" maps to Pro; a missing or unknown type also reports
     * Premium.
     */
    private fun getTierType(): String {
        if (intent.getStringExtra(PAYWALL_TYPE) == "Premium") {
            return PaywallType.Premium.value
        } else if (intent.getStringExtra(PAYWALL_TYPE) == "Pro") {
            return PaywallType.Pro.value
        }
        return PaywallType.Premium.value
    }

    /**
     * Called from both selection callbacks with the Play product id or the Razorpay plan id.
     */
    private fun trackPurchaseOptionSelectedEvent(productId: String) {
        CommonEventsTracker.logCustomEvent(this, "purchase_option_selected", mapOf(
            TrackingEventParamKey.PRODUCT_ID.value to productId,
            TrackingEventParamKey.OFFER_ELIGIBILITY.value to Utils.getOfferEligibilityString()
        ))
    }
}
