/*
 * Holds the list of TierDetail entries that make up a tier's details response.
 */
package com.caltabex.hint.home.dashboard.ui.plans.tiers.details

data class SubscriptionTierDetailsResponse(
    val tierDetails: List<TierDetail>
)
