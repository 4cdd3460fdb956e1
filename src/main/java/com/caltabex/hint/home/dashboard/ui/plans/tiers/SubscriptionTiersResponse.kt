/*
 * Response body that wraps the list of subscription tiers.
 */
package com.caltabex.hint.home.dashboard.ui.plans.tiers

data class SubscriptionTiersResponse(
    val tiers: List<SubscriptionTier>,
)
