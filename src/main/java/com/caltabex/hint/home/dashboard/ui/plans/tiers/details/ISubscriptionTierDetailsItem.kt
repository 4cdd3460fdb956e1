/*
 * Defines the diffable data a tier-details row shows: optional headline, title, subtitle,
 * description and image list.
 */
package com.caltabex.hint.home.dashboard.ui.plans.tiers.details

import com.caltabex.hint.common.ui.IDiffCompare

interface ISubscriptionTierDetailsItem : IDiffCompare {
    val headline: String?
    val title: String?
    val subTitle: String?
    val description: String?
    val images: List<String>?
}
