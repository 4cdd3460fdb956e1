/*
 * Holds the single string identifier returned after creating a subscription.
 */
package com.caltabex.hint.home.dashboard.ui.paywall.server.model

data class CreateSubscriptionResponse(
    val subscriptionId: String
)
