/*
 * Server reply read by PurchasesManager: product ids per paywall type, plans per tier,
 * subscription status and Razorpay key.
 */
package com.caltabex.hint.billing

import androidx.annotation.Keep
import com.caltabex.hint.user.server.model.SubscriptionStatus

@Keep
class ProductsResponse(
    val productIds: Map<String, List<String>>,
    val platform: String,
    val status: SubscriptionStatus?,
    val subscriptionPlans: Map<String, List<SubscriptionPlan>>?,
    val rzpKeyId: String?
)
