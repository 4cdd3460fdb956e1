/*
 * Forwards the paywall's subscription-creation and purchase-verification requests to a
 * PaywallDataManager it owns, and exposes that manager's results to the UI. Each request goes to
 * the manager, which publishes either a response or an error string on its own LiveData. The view
 * model re-exposes each of those streams through an identity Transformations.map, so observers
 * receive the same values typed as read-only LiveData.
 */
package com.caltabex.hint.home.dashboard.ui.paywall

import androidx.lifecycle.LiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import com.caltabex.hint.home.dashboard.ui.paywall.server.model.CreateSubscriptionResponse
import com.caltabex.hint.home.dashboard.ui.paywall.server.model.VerifySubscriptionPurchaseResponse
import java.util.UUID

class PaywallViewModel : ViewModel() {

    /**
     * The manager is held by the view model, so it outlives configuration changes of the observing
     * screen.
     */
    val manager = PaywallDataManager()

    /**
     * Transformations.map subscribes to the source only while this LiveData has an active
     * observer, and it passes each value through unchanged.
     */
    val createSubscriptionLiveData: LiveData<CreateSubscriptionResponse> =
        Transformations.map(manager.createSubscriptionLiveData) {
            it
        }

    val createSubscriptionErrorLiveData: LiveData<String> = Transformations.map(manager.createSubscriptionErrorLiveData) {
        it
    }

    val verifySubscriptionPurchaseLiveData: LiveData<VerifySubscriptionPurchaseResponse> = Transformations.map(manager.verifySubscriptionPurchaseLiveData) {
        it
    }

    val verifySubscriptionPurchaseErrorLiveData: LiveData<String> = Transformations.map(manager.verifySubscriptionPurchaseErrorLiveData) {
        it
    }

    fun createSubscription(token: String, planId: String, offerId: String?) {
        manager.createSubscription(token, planId, offerId)
    }

    /**
     * Every argument is passed on in the same order, and only offerId and hintPlanId may be null.
     */
    fun verifySubscriptionPurchase(token: String,
                                   externalTransactionToken: String,
                                   paymentId: String,
                                   orderId: String,
                                   signature: String,
                                   subscriptionId: String,
                                   planId: String,
                                   offerId: String?,
                                   hintPlanId: UUID?) {
        manager.verifySubscriptionPurchase(
            token,
            externalTransactionToken,
            paymentId,
            orderId,
            signature,
            subscriptionId,
            planId,
            offerId,
            hintPlanId
        )
    }
}
