/*
 * Marketplace row nesting a list of marketplace items, with one identity for the type.
 */
package com.caltabex.hint.home.dashboard.ui.plans.market.model

import com.caltabex.hint.common.ui.IDiffCompare

class PlanPromoList(val items: List<IPlansMarketPlaceItem>): IPlansMarketPlaceItem {

    override fun areItemsSame(other: IDiffCompare): Boolean = other is PlanPromoList

    override fun areContentsSame(other: IDiffCompare): Boolean {
        val newItem = other as PlanPromoList
        // Nested items are compared by their own equals, not by their diff methods.
        return items == newItem.items
    }
}
