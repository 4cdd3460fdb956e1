/*
 * Callback for choosing a subscription option to buy, with two overloads: one takes Play Billing
 * product details plus the chosen offer, the other a SubscriptionPlan, and both carry a purchase
 * description.
 */
package com.caltabex.hint.home.dashboard.ui.paywall

import com.android.billingclient.api.ProductDetails
import com.caltabex.hint.billing.SubscriptionPlan

interface SubscriptionOptionSelectedListener {
    fun onSelectingSubscriptionOptionForPurchase(
        productDetails: ProductDetails,
        subscriptionOfferDetails: ProductDetails.SubscriptionOfferDetails,
        purchaseDescription: String
    )

    fun onSelectingSubscriptionOptionForPurchase(
        subscriptionPlan: SubscriptionPlan,
        purchaseDescription: String
    )
}
