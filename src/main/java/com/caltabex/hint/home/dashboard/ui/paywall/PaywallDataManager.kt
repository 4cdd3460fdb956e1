/*
 * Sends the create-subscription and verify-subscription calls through the subscriptions service
 * and publishes each outcome to a pair of LiveData, one for response bodies and one for error
 * messages. Each call builds a new service provider, prefixes the token with "Bearer ", and
 * enqueues the request asynchronously, so results reach callers only through observers of these
 * LiveData fields. The two flows share no state beyond this object, so each can be called on its
 * own.
 */
package com.caltabex.hint.home.dashboard.ui.paywall

import androidx.lifecycle.MutableLiveData
import com.caltabex.hint.home.dashboard.ui.paywall.server.model.CreateSubscriptionRequest
import com.caltabex.hint.home.dashboard.ui.paywall.server.model.CreateSubscriptionResponse
import com.caltabex.hint.home.dashboard.ui.paywall.server.model.VerifySubscriptionPurchaseRequest
import com.caltabex.hint.home.dashboard.ui.paywall.server.model.VerifySubscriptionPurchaseResponse
import com.caltabex.hint.retrofit.subscriptions.SubscriptionsServiceProvider
import java.util.UUID
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PaywallDataManager {

    /**
     * Set to the body of a response with a 2xx status.
     */
    val createSubscriptionLiveData = MutableLiveData<CreateSubscriptionResponse>()
    /**
     * Set to the HTTP status message for a non-2xx response, or to the throwable's message when
     * the request fails outright. Either value may be empty or null.
     */
    val createSubscriptionErrorLiveData = MutableLiveData<String>()

    val verifySubscriptionPurchaseLiveData = MutableLiveData<VerifySubscriptionPurchaseResponse>()
    val verifySubscriptionPurchaseErrorLiveData = MutableLiveData<String>()


    /**
     * offerId may be null when no offer applies to the plan.
     */
    fun createSubscription(
        token: String,
        planId: String,
        offerId: String?,
    ) {
        SubscriptionsServiceProvider().subscriptionsService.createRazorpaySubscription(
            "Bearer $token",
            CreateSubscriptionRequest(planId, offerId)
        ).enqueue(object : Callback<CreateSubscriptionResponse> {
            override fun onResponse(
                call: Call<CreateSubscriptionResponse>,
                response: Response<CreateSubscriptionResponse>,
            ) {
                // isSuccessful covers status codes 200 to 299. Any other status goes to the error
                // LiveData instead.
                if (response.isSuccessful) {
                    createSubscriptionLiveData.value = response.body()
                } else {
                    createSubscriptionErrorLiveData.value = response.message()
                }
            }

            // Called for transport failures such as no connection, not for HTTP error statuses.
            override fun onFailure(call: Call<CreateSubscriptionResponse>, t: Throwable) {
                createSubscriptionErrorLiveData.value = t.message
            }
        })
    }

    /**
     * Passes the payment result fields, together with the plan and the optional offer and hint
     * plan ids, to the server for verification.
     */
    fun verifySubscriptionPurchase(
        token: String,
        externalTransactionToken: String,
        paymentId: String,
        orderId: String,
        signature: String,
        subscriptionId: String,
        planId: String,
        offerId: String?,
        hintPlanId: UUID?,
    ) {
        // The arguments are passed positionally, so their order must match the constructor of
        // VerifySubscriptionPurchaseRequest.
        SubscriptionsServiceProvider().subscriptionsService.verifyRazorpaySubscription(
            "Bearer $token",
            VerifySubscriptionPurchaseRequest(
                externalTransactionToken,
                paymentId,
                orderId,
                signature,
                subscriptionId,
                planId,
                offerId,
                hintPlanId
            )
        ).enqueue(object : Callback<VerifySubscriptionPurchaseResponse> {
            override fun onResponse(
                call: Call<VerifySubscriptionPurchaseResponse>,
                response: Response<VerifySubscriptionPurchaseResponse>,
            ) {
                if (response.isSuccessful) {
                    verifySubscriptionPurchaseLiveData.value = response.body()
                } else {
                    verifySubscriptionPurchaseErrorLiveData.value = response.message()
                }
            }

            override fun onFailure(call: Call<VerifySubscriptionPurchaseResponse>, t: Throwable) {
                verifySubscriptionPurchaseErrorLiveData.value = t.message
            }
        })
    }
}
