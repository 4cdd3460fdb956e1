/*
 * Marketplace header row with the same fields and diff rules as the category header, identified by
 * headerName.
 */
package com.caltabex.hint.home.dashboard.ui.plans.market.model

import com.caltabex.hint.common.ui.IDiffCompare

class PlansHeader(val headerName: String, val headerDescription: String, val title: String) : IPlansMarketPlaceItem {
    /**
     * The is check keeps a PlansCategoriesHeader with an equal name from ever matching a
     * PlansHeader.
     */
    override fun areItemsSame(other: IDiffCompare): Boolean {
        return other is PlansHeader && headerName == other.headerName
    }

    override fun areContentsSame(other: IDiffCompare): Boolean {
        val newItem = other as PlansHeader
        return headerDescription == newItem.headerDescription
                && title == newItem.title
    }
}
