/*
 * Declares the subscription endpoints: listing products and tiers, reading the subscription
 * status, verifying a store purchase, creating, verifying and cancelling Razorpay subscriptions,
 * and tracking purchase actions. Each method returns an unexecuted Call and takes the caller's
 * Authorization string. Two methods use Kotlin default arguments, so their extra header or query
 * value is still sent when the caller leaves it out.
 */
package com.caltabex.hint.retrofit.subscriptions

import com.caltabex.hint.billing.ProductsResponse
import com.caltabex.hint.home.dashboard.ui.paywall.server.model.CreateSubscriptionRequest
import com.caltabex.hint.home.dashboard.ui.paywall.server.model.CreateSubscriptionResponse
import com.caltabex.hint.home.dashboard.ui.paywall.server.model.TrackPurchaseAction
import com.caltabex.hint.home.dashboard.ui.paywall.server.model.VerifySubscriptionPurchaseRequest
import com.caltabex.hint.home.dashboard.ui.paywall.server.model.VerifySubscriptionPurchaseResponse
import com.caltabex.hint.home.dashboard.ui.plans.market.server.model.PurchasedPlanDetails
import com.caltabex.hint.home.dashboard.ui.plans.tiers.SubscriptionTiersResponse
import com.caltabex.hint.home.dashboard.ui.plans.tiers.details.SubscriptionTierDetailsResponse
import com.caltabex.hint.user.server.model.SubscriptionStatus

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface SubscriptionsService {

    /**
     * A caller that omits rzpSubEligible still sends the header with the value "0". Retrofit
     * writes the Int in its string form, so passing 1 sends "1".
     */
    @GET("/api/subscriptions/products/v2")
    fun getSubscriptionProducts(
        @Header("Authorization") authToken: String,
        @Header("rzp_sub_eligible") rzpSubEligible: Int = 0,
    ): Call<ProductsResponse>


    /**
     * The request body and the parsed response share the PurchasedPlanDetails type.
     */
    @POST("/api/subscriptions/verify_purchase")
    fun verifySubscriptionPurchase(
        @Header("Authorization") authToken: String,
        @Body purchasedSub: PurchasedPlanDetails,
    ): Call<PurchasedPlanDetails>

    @POST("/api/subscriptions/razorpay/create")
    fun createRazorpaySubscription(
        @Header("Authorization") authToken: String,
        @Body subscription: CreateSubscriptionRequest,
    ): Call<CreateSubscriptionResponse>

    @POST("/api/subscriptions/razorpay/verify")
    fun verifyRazorpaySubscription(
        @Header("Authorization") authToken: String,
        @Body subscription: VerifySubscriptionPurchaseRequest
    ): Call<VerifySubscriptionPurchaseResponse>

    /**
     * Returns Call<Void>, so only the HTTP status shows whether the tracking call succeeded.
     */
    @POST("/api/subscriptions/track")
    fun trackSubscription(
        @Header("Authorization") authToken: String,
        @Body purchasedSub: TrackPurchaseAction
    ): Call<Void>

    @GET("/api/subscriptions/tiers/{tierId}/details")
    fun getSubscriptionTierDetails(
        @Header("Authorization") authToken: String,
        @Path("tierId") tierId: String
    ): Call<SubscriptionTierDetailsResponse>

    @GET("/api/subscriptions/tiers")
    fun getSubscriptionTiers(
        @Header("Authorization") authToken: String,
    ): Call<SubscriptionTiersResponse>

    @GET("/api/subscriptions/status")
    fun getSubscriptionStatus(
        @Header("Authorization") authToken: String,
    ): Call<SubscriptionStatus>

    /**
     * This POST has no body. cycleEnd defaults to 1, so "?cycleEnd=1" is added unless the caller
     * passes another value. The reply is the same SubscriptionStatus type that
     * getSubscriptionStatus returns.
     */
    @POST("/api/subscriptions/razorpay/cancel")
    fun cancelRazorpaySubscription(
        @Header("Authorization") authToken: String,
        @Query("cycleEnd") cycleEnd: Int = 1,
    ): Call<SubscriptionStatus>

}
