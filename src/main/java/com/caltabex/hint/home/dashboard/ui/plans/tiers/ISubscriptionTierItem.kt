/*
 * Read-only fields of a subscription tier, also diffable through IDiffCompare.
 */
package com.caltabex.hint.home.dashboard.ui.plans.tiers

import com.caltabex.hint.common.ui.IDiffCompare

interface ISubscriptionTierItem : IDiffCompare {
  val id: String
  val headline: String
  val description: String
  val imageUrl: String
  val productIds: List<String>
  val type: String
  val typeTitle: String
  val typeDescription: String
}
