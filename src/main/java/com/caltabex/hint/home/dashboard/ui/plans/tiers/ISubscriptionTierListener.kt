/*
 * Callbacks for a tier being clicked and for its subscribe action.
 */
package com.caltabex.hint.home.dashboard.ui.plans.tiers

interface ISubscriptionTierListener {
  fun onSubscriptionTierClicked(tier: ISubscriptionTierItem)
  fun onSubscriptionTierSubscribeClicked(tier: ISubscriptionTierItem)
}
