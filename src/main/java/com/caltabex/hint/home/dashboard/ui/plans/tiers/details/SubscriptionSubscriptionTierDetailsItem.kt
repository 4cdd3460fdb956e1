/*
 * Concrete tier-details row model whose diff identity is its title and whose content equality is
 * the data-class equals over all five fields.
 */
package com.caltabex.hint.home.dashboard.ui.plans.tiers.details

import com.caltabex.hint.common.ui.IDiffCompare

data class SubscriptionSubscriptionTierDetailsItem(
    override val headline: String?,
    override val title: String?,
    override val subTitle: String?,
    override val description: String?,
    override val images: List<String>?
) : ISubscriptionTierDetailsItem {
    override fun areItemsSame(other: IDiffCompare): Boolean {
        if (other !is SubscriptionSubscriptionTierDetailsItem) return false
        // Two items with equal titles, including two null titles, count as the same row and are
        // then diffed for content.
        return title == other.title
    }

    /**
     * A change in any field makes a matched row rebind.
     */
    override fun areContentsSame(other: IDiffCompare): Boolean {
        if (other !is SubscriptionSubscriptionTierDetailsItem) return false
        return this == other
    }
}
