/*
 * Marketplace category header row, identified as an item by headerName. Its description and title
 * are the diffed content.
 */
package com.caltabex.hint.home.dashboard.ui.plans.market.model

import com.caltabex.hint.common.ui.IDiffCompare

class PlansCategoriesHeader(val headerName: String, val headerDescription: String, val title: String) : IPlansMarketPlaceItem {

    override fun areItemsSame(other: IDiffCompare): Boolean {
        return other is PlansCategoriesHeader && headerName == other.headerName
    }

    override fun areContentsSame(other: IDiffCompare): Boolean {
        // Callers must check areItemsSame first, since the cast throws for any other row type.
        val newItem = other as PlansCategoriesHeader
        return headerDescription == newItem.headerDescription
                && title == newItem.title
    }
}
