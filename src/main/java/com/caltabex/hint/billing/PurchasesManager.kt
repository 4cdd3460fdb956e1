/*
 * Manages Google Play subscriptions for the app as one shared object. init stores the auth token,
 * connects the BillingClient if needed, and calls the app server for product ids per paywall type,
 * plans, a Razorpay key and the subscription status; the store is then queried for those ids and
 * the results are cached in LiveData. Callers pass completion handlers that are queued and run
 * once when the next store query returns. Lookups and tier checks read those caches and return
 * empty, null or false until a fetch has finished. Purchase outcomes from the billing flow are
 * acknowledged where needed and reported to the UI through local broadcasts.
 */
package com.caltabex.hint.billing

import android.content.Intent
import android.util.Log
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.UserChoiceBillingListener
import com.android.billingclient.api.UserChoiceDetails
import com.caltabex.hint.common.Hint
import com.caltabex.hint.common.Utils
import com.caltabex.hint.home.dashboard.ui.paywall.PaywallType
import com.caltabex.hint.home.dashboard.ui.paywall.server.model.TrackPurchaseAction
import com.caltabex.hint.remoteconfig.FirebaseRemoteConfigManager
import com.caltabex.hint.retrofit.subscriptions.SubscriptionsServiceProvider
import com.caltabex.hint.user.server.model.SubscriptionStatus
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Holds all billing state in one process-wide object; the string constants are intent actions for
 * LocalBroadcastManager broadcasts that tell the UI how a purchase or billing choice ended.
 */
object PurchasesManager {
    // Keys
    const val PURCHASE_COMPLETE: String = "PURCHASE_COMPLETE"
    const val PURCHASE_COMPLETE_GO_TO_PLANS_TAB: String =
        "PURCHASE_COMPLETE_GO_TO_PLANS_TAB"
    const val PURCHASE_COMPLETE_GO_TO_ACTIVE_PLAN: String =
        "PURCHASE_COMPLETE_GO_TO_ACTIVE_PLAN"
    const val PURCHASE_CANCELLED: String =
        "PURCHASE_CANCELLED"
    const val PURCHASE_INVALID: String =
        "PURCHASE_INVALID"
    const val ALTERNATE_BILLING_SELECTED: String =
        "ALTERNATE_BILLING_SELECTED"

    /**
     * Bearer token for the server call in fetchSubscriptionProducts; init overwrites it on every
     * call, so init must run before any fetch.
     */
    private var token: String = ""

    // Each key has a list of productIds
    private var productIds: MutableMap<PaywallType, List<String>> = mutableMapOf()

    // Fetched product details
    private val skuDetailsLiveDataInternal: MutableLiveData<MutableList<ProductDetails>> =
        MutableLiveData<MutableList<ProductDetails>>()
    /**
     * Read-only view of the cached store products; it is filled through postValue, so its value
     * changes on the main thread some time after a query returns.
     */
    private val skuDetailsLiveData: LiveData<MutableList<ProductDetails>> = skuDetailsLiveDataInternal

    /**
     * Server plans grouped by tier; the plan lookups, the tier checks and the user choice listener
     * read it under lowercase keys such as "pro" and "premium".
     */
    private val subscriptionPlansLiveDataInternal: MutableLiveData<Map<String, List<SubscriptionPlan>>> =
        MutableLiveData<Map<String, List<SubscriptionPlan>>>()

    private val razorpayApiKeyLiveDataInternal: MutableLiveData<String> =
        MutableLiveData<String>()

    /**
     * Stays null until a server response carries a status; while null, every init call fetches
     * again and the has-active checks return false.
     */
    private val subscriptionStatusLiveDataInternal: MutableLiveData<SubscriptionStatus> =
        MutableLiveData<SubscriptionStatus>()

    /**
     * Receives the outcome of each billing flow. A result of OK with a null purchase list fails
     * the first test and is broadcast as PURCHASE_INVALID, as is every code other than OK and
     * USER_CANCELED.
     */
    private val purchasesUpdatedListener = PurchasesUpdatedListener { billingResult, purchases ->
        Log.i(
            "PurchasesManager",
            "purchasesUpdatedListener invoked with response code: ${billingResult.responseCode}"
        )
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (purchase in purchases) {
                handlePurchase(purchase)
            }
        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            LocalBroadcastManager.getInstance(Hint.applicationContext)
                .sendBroadcast(Intent(PURCHASE_CANCELLED))
        } else {
            Log.d(
                "PurchasesManager",
                "Purchase failed with response code: ${billingResult.responseCode}"
            )
            LocalBroadcastManager.getInstance(Hint.applicationContext)
                .sendBroadcast(Intent(PURCHASE_INVALID))
        }
    }


    /**
     * Runs when the user picks the alternative billing option in the Play dialog instead of Play
     * billing; the broadcast hands the plan id and external token to whichever receiver handles
     * ALTERNATE_BILLING_SELECTED.
     */
    private val userChoiceBillingListener =
        UserChoiceBillingListener { userChoiceDetails: UserChoiceDetails ->
            Log.i(
                "PurchasesManager",
                "userChoiceBillingListener invoked with userChoiceDetails: $userChoiceDetails"
            )
            val externalTransactionToken = userChoiceDetails.externalTransactionToken
            // Broadcast the matching plan id and the external token to trigger the alternative billing flow
            val allSubscriptionPlans = subscriptionPlansLiveDataInternal.value?.values?.flatten()
            // Only the first chosen product is matched. If plans haven't been fetched or no plan's
            // playStoreProduct has that id, nothing is broadcast and an error is logged.
            val selectedSubscriptionPlan = allSubscriptionPlans?.find {
                it.playStoreProduct?.productId == userChoiceDetails.products[0].id
            }
            selectedSubscriptionPlan?.let {
                LocalBroadcastManager.getInstance(Hint.applicationContext)
                    .sendBroadcast(
                        Intent(ALTERNATE_BILLING_SELECTED).putExtra(
                            "SUBSCRIPTION_PLAN_ID",
                            it.planId
                        ).putExtra(
                            "EXTERNAL_TRANSACTION_TOKEN",
                            externalTransactionToken
                        )
                    )
            } ?: Log.e(
                "PurchasesManager",
                "Could not find the subscription plan for the selected product id."
            )
        }
    /**
     * Lets the client accept pending purchases of one-time products; handlePurchase only
     * broadcasts purchases already in the PURCHASED state.
     */
    private val pendingPurchasesParams = PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()
    /**
     * Built once when the object is first used, so the remote config flag is read only at that
     * moment; a later change of the flag doesn't add or remove user choice billing within the same
     * process.
     */
    internal val billingClient = BillingClient.newBuilder(Hint.applicationContext).setListener(purchasesUpdatedListener)
        .let { builder ->
            // Enable user choice billing if rzpSubEligible = 1 in Firebase Remote Config
            if (isRzpSubEligible())
                builder.enableUserChoiceBilling(userChoiceBillingListener) else builder
        }
        .enablePendingPurchases(pendingPurchasesParams).build()

    /**
     * Guards getListOfPurchasableProducts so overlapping requests start only one store query; it
     * is cleared both on the empty-id path and when the query returns.
     */
    private var fetchInProgress = false // To check if fetch is in progress
    /**
     * Callers waiting for the next product query; each handler runs once and is then removed by
     * invokeCompletionHandlers.
     */
    private var completionHandlers: MutableList<((MutableList<ProductDetails>) -> Unit)> = mutableListOf() // To store completion handlers

    fun getSkuDetailsLiveData(): LiveData<MutableList<ProductDetails>> {
        return skuDetailsLiveData
    }

    // Connects the billing client and fetches product details when they aren't cached yet
    // or when a refresh is forced. Otherwise only the completion handler is stored.
    fun init(
        token: String,
        forceRefresh: Boolean = false,
        completion: ((MutableList<ProductDetails>) -> Unit)? = null
    ) {
        PurchasesManager.token = token
        // Add completion to the list if it's not null
        completion?.let {
            Log.d("PurchasesManager", "Adding completion handler to the list.")
            completionHandlers.add(it)
        }
        // A fetch runs when the product cache is null or empty, the subscription status is still
        // null, or a refresh is forced; a handler added while everything is cached waits until
        // some later fetch finishes.
        if (skuDetailsLiveData.value.isNullOrEmpty() || subscriptionStatusLiveDataInternal.value == null || forceRefresh) {
            if (forceRefresh) {
                Log.d(
                    "PurchasesManager",
                    "Force refresh requested. Fetching from play store..."
                )
            } else {
                Log.d(
                    "PurchasesManager",
                    "Products or active subscriptions not cached. Fetching from play store..."
                )
            }
            // Connects first only when the client isn't usable; otherwise the server fetch starts
            // right away.
            if (!billingClient.isReady || billingClient.connectionState != BillingClient.ConnectionState.CONNECTED) {
                billingClient.startConnection(object : BillingClientStateListener {
                    override fun onBillingSetupFinished(billingResult: BillingResult) {
                        if (billingResult.responseCode ==  BillingClient.BillingResponseCode.OK) {
                            // The BillingClient is ready. You can query purchases here.
                            Log.d("PurchasesManager", "Billing client is ready.")
                            fetchSubscriptionProducts()
                        } else {
                            Log.d("PurchasesManager", "Billing client is not ready.")
                            // Retries with the same listener on any non-OK setup result, so the
                            // fetch starts only after a setup returns OK.
                            billingClient.startConnection(this)
                        }
                    }

                    // Because the same listener is reused, each successful reconnect lands in
                    // onBillingSetupFinished and runs fetchSubscriptionProducts again.
                    override fun onBillingServiceDisconnected() {
                        // Try to restart the connection when Google Play billingClient service is disconnected
                        billingClient.startConnection(this)
                    }
                })
            } else {
                fetchSubscriptionProducts()
            }
        } else {
            Log.d(
                "PurchasesManager",
                "Products and active subscriptions already cached."
            )
        }
    }

    /**
     * Turns every known product id into a SUBS query, caches the store's answer and hands it to
     * the waiting completion handlers.
     */
    @OptIn(DelicateCoroutinesApi::class)
    internal fun getListOfPurchasableProducts() {
        // A call made while a query is running returns here, but any handler it added in init
        // stays in the list and runs when the running query finishes.
        if (fetchInProgress) {
            Log.d(
                "PurchasesManager",
                "Fetch already in progress. Skipping this request."
            )
            return
        } else {
            Log.d(
                "PurchasesManager",
                "Fetch not in progress. Fetching products from play store..."
            )
        }
        fetchInProgress = true
        GlobalScope.launch {
            // Merges the ids of all paywall types without duplicates, e.g. Pro [a, b] and Premium
            // [b, c] give queries for a, b and c.
            val productList = productIds.values.flatten().distinct().map { productId ->
                QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(productId)
                    .setProductType(BillingClient.ProductType.SUBS)
                    .build()
            }
            // With no ids known, handlers get an empty list and the cached LiveData value is left
            // unchanged.
            if (productList.isEmpty()) {
                fetchInProgress = false
                invokeCompletionHandlers(mutableListOf())
                return@launch
            }
            val queryParams = QueryProductDetailsParams.newBuilder()
                .setProductList(productList)
                .build()
            // The BillingResult isn't examined; whatever list arrives replaces the cache. Handlers
            // receive the list directly, because the posted LiveData value may not be set yet when
            // they run.
            billingClient.queryProductDetailsAsync(queryParams) { _, productDetailsList ->
                val products = productDetailsList.toMutableList()
                skuDetailsLiveDataInternal.postValue(products)
                fetchInProgress = false
                invokeCompletionHandlers(products)
            }
        }
    }

    // Fetches the server's product ids per paywall type, its subscription plans, the Razorpay key
    // and the subscription status, then queries the store for those products. On failure the
    // store is queried with the ids already known.
    private fun fetchSubscriptionProducts() {
        // Uses the token stored by init and sends the same remote config value that decides user
        // choice billing.
        SubscriptionsServiceProvider().subscriptionsService.getSubscriptionProducts(
            "Bearer $token",
            FirebaseRemoteConfigManager.getRzpSubEligible()
        ).enqueue(object : Callback<ProductsResponse> {
            override fun onResponse(call: Call<ProductsResponse>, response: Response<ProductsResponse>) {
                // Server keys are lowercased and kept only if they equal some PaywallType value;
                // e.g. a key "PRO" maps only when a type's value is "pro". Types in the response
                // get their ids replaced, types absent from it keep their old ids.
                response.body()?.takeIf { response.isSuccessful }?.let { products ->
                    products.productIds.forEach { (type, ids) ->
                        PaywallType.values().find { it.value == type.lowercase() }?.let { productIds[it] = ids }
                    }
                    // These posts replace the cached values, with null too when the body's field
                    // is null.
                    subscriptionPlansLiveDataInternal.postValue(products.subscriptionPlans)
                    razorpayApiKeyLiveDataInternal.postValue(products.rzpKeyId)
                    subscriptionStatusLiveDataInternal.postValue(products.status)
                } ?: Log.d("PurchasesManager", "Products fetch failed with response code: ${response.code()}")
                // Runs on both outcomes so waiting handlers get a product list either way.
                getListOfPurchasableProducts()
            }

            override fun onFailure(call: Call<ProductsResponse>, t: Throwable) {
                Log.e("PurchasesManager", t.localizedMessage ?: "")
                getListOfPurchasableProducts()
            }
        })
    }

    // Invokes all pending completion handlers and clears the list
    internal fun invokeCompletionHandlers(products: MutableList<ProductDetails>) {
        Log.d("PurchasesManager", "Invoking completion handlers with the list.")
        for (completion in completionHandlers) {
            completion?.invoke(products)
        }
        // Each handler thus serves one fetch only; callers wanting later updates observe
        // getSkuDetailsLiveData.
        completionHandlers.clear()
    }


    /**
     * Returns null until a server response's key has been posted.
     */
    fun getRazorpayApiKey(): String? {
        return razorpayApiKeyLiveDataInternal.value
    }

    fun getSubscriptionPlans(): Map<String, List<SubscriptionPlan>>? {
        return subscriptionPlansLiveDataInternal.value
    }
    /**
     * Plans stored under the key "pro"; an empty list when plans aren't loaded or the key is
     * missing.
     */
    fun getProSubscriptionPlans(): List<SubscriptionPlan> {
        return subscriptionPlansLiveDataInternal.value?.get("Pro".lowercase()) ?: emptyList()
    }

    /**
     * Same lookup as the Pro plans, under the key "premium".
     */
    fun getPremiumSubscriptionPlans(): List<SubscriptionPlan> {
        return subscriptionPlansLiveDataInternal.value?.get("Premium".lowercase()) ?: emptyList()
    }

    /**
     * A flag value of 1 turns on user choice billing in billingClient; any other value leaves it
     * off.
     */
    private fun isRzpSubEligible(): Boolean {
        return FirebaseRemoteConfigManager.getRzpSubEligible() == 1
    }

    /**
     * Searches plans of every tier and returns the first with an equal planId, or null for a null
     * id or unloaded plans.
     */
    fun getSubscriptionPlan(planId: String?): SubscriptionPlan? {
        return subscriptionPlansLiveDataInternal.value?.values?.flatten()
            ?.find { it.planId == planId }
    }

    /**
     * Copies the cache into a fresh list, so callers can change the result without touching the
     * cached list; empty before the first query.
     */
    fun getAllPurchasableSkus(): MutableList<ProductDetails> {
        val productDetails: MutableList<ProductDetails> =
            mutableListOf()
        skuDetailsLiveData.value?.forEach {
            productDetails.add(it)
        }
        return productDetails
    }

    /**
     * Result order follows the requested ids, not the cache: ids [b, a] against cache [a, b] give
     * [b, a]. Unknown ids are skipped and a repeated id adds its product twice.
     */
    fun getPurchasableSku(productIds: List<String>): MutableList<ProductDetails> {
        val productDetails: MutableList<ProductDetails> =
            mutableListOf()
        productIds.forEach { id ->
            skuDetailsLiveData.value?.forEach {
                if (it.productId == id) {
                    productDetails.add(it)
                }
            }
        }
        return productDetails
    }

    /**
     * Returns the first cached product with that id, or null when it isn't cached or productId is
     * null.
     */
    fun getProductDetails(productId: String?): ProductDetails? {
        skuDetailsLiveData.value?.forEach {
            if (it.productId == productId) {
                return it
            }
        }
        return null
    }

    /**
     * Uses the ids the server listed for the Pro paywall; empty when none are known.
     */
    fun getProSubscriptionProducts(): MutableList<ProductDetails> {
        return getPurchasableSku(productIds[PaywallType.Pro] ?: listOf())
    }
    fun getPremiumSubscriptionProducts(): MutableList<ProductDetails> {
        return getPurchasableSku(productIds[PaywallType.Premium] ?: listOf())
    }
    /**
     * False when the status is unknown as well as when it is inactive.
     */
    fun hasActiveSubscription(): Boolean {
        return subscriptionStatusLiveDataInternal.value?.active ?: false
    }

    /**
     * True for an active status whose productId matches a planId among the "pro" plans, or else
     * appears among the Pro product ids. E.g. active, productId "x", no "pro" plan with id "x" but
     * Pro ids [x] gives true.
     */
    fun hasActiveProSubscription(): Boolean {
        // Simplify the condition by checking each property one by one and returning false if any property is not satisfied.
        return subscriptionStatusLiveDataInternal.value?.let { subscriptionStatus ->
            if (!subscriptionStatus.active) {
                // This return leaves hasActiveProSubscription itself, not only the let block.
                return false
            }

            // Only if the subscription is active, the following checks will be performed.
            val subscriptionPlans = subscriptionPlansLiveDataInternal.value
            subscriptionPlans?.get("Pro".lowercase())
                ?.any { it.planId == subscriptionStatus.productId } ?: false

            // If the above checks fail, the following check will be performed.
            || productIds[PaywallType.Pro]?.contains(subscriptionStatus.productId) ?: false

        } ?: false // Return false if the subscriptionStatus is null.
    }

    /**
     * Same checks as hasActiveProSubscription, against the "premium" plans and the Premium product
     * ids.
     */
    fun hasActivePremiumSubscription(): Boolean {
        return subscriptionStatusLiveDataInternal.value?.let { subscriptionStatus ->
            if (!subscriptionStatus.active) {
                return false
            }

            // Only if the subscription is active, the following checks will be performed.
            val subscriptionPlans = subscriptionPlansLiveDataInternal.value
            subscriptionPlans?.get("Premium".lowercase())
                ?.any { it.planId == subscriptionStatus.productId } ?: false

            // If the above checks fail, the following check will be performed.
            || productIds[PaywallType.Premium]?.contains(subscriptionStatus.productId) ?: false

        } ?: false // Return false if the subscriptionStatus is null.
    }


    /**
     * Starts the Play purchase dialog for one product with the chosen offer's token; the outcome
     * arrives later in purchasesUpdatedListener, or in userChoiceBillingListener when the user
     * picks alternative billing.
     */
    fun launchBillingFlow(
        activity: FragmentActivity,
        token: String,
        productDetails: ProductDetails,
        selectedProductOfferItem: ProductDetails.SubscriptionOfferDetails,
    ) {
        val productDetailsParamsList = listOf(
            BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(productDetails)
                .setOfferToken(selectedProductOfferItem.offerToken)
                .build()
        )
        // The token given here, not the one stored by init, supplies the account id attached to
        // the purchase through Utils.getUserIdFromToken.
        val billingFlowParams =
            BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .setObfuscatedAccountId(
                    Utils.getUserIdFromToken(token)
                )
                .build()
        // Only the immediate launch result is logged; a failure here sends no broadcast.
        val billingResult = billingClient.launchBillingFlow(activity, billingFlowParams)
        Log.d("Billing Result", billingResult.debugMessage)
    }

    // Reports a paywall action to the server; the result is only logged.
    fun trackPurchaseAction(token: String, trackPurchaseAction: TrackPurchaseAction) {
        // Uses the token passed in rather than the one init stored.
        SubscriptionsServiceProvider().subscriptionsService.trackSubscription("Bearer $token", trackPurchaseAction)
            .enqueue(object : Callback<Void> {
                override fun onResponse(call: Call<Void>, response: Response<Void>) {
                    Log.d("PurchasesManager", "trackPurchaseAction: ${response.code()}")
                }

                override fun onFailure(call: Call<Void>, t: Throwable) {
                    Log.e("PurchasesManager", t.localizedMessage ?: "")
                }
            })
    }

    /**
     * Acts only on PURCHASED purchases; pending or unspecified ones send nothing.
     */
    private fun handlePurchase(purchase: Purchase) {
        GlobalScope.launch {
            if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                if (!purchase.isAcknowledged) {
                    val acknowledgeParams = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.purchaseToken)
                        .build()
                    // Acknowledges only purchases not yet acknowledged; the broadcast below
                    // doesn't wait for this callback, so PURCHASE_COMPLETE can arrive before the
                    // acknowledgement finishes.
                    billingClient.acknowledgePurchase(acknowledgeParams) { result ->
                        Log.d("PurchasesManager", "Acknowledge finished with response code: ${result.responseCode}")
                    }
                }
                LocalBroadcastManager.getInstance(Hint.applicationContext)
                    .sendBroadcast(Intent(PURCHASE_COMPLETE))
            }
        }
    }

    /**
     * Always returns false.
     */
    fun shouldShowSubscriptionPlans(): Boolean {
        return false
    }

}
