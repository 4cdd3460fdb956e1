/*
 * Plain data with ISubscriptionTierItem's fields, without implementing that interface or its diff
 * checks.
 */
package com.caltabex.hint.home.dashboard.ui.plans.tiers

data class SubscriptionTier(
  val id: String,
  val headline: String,
  val description: String,
  val imageUrl: String,
  val productIds: List<String>,
  val type: String,
  val typeTitle: String,
  val typeDescription: String
)
