/*
 * Plan details section of meal cards, identified as an item by its title.
 */
package com.caltabex.hint.home.dashboard.ui.plans.market.model

import com.caltabex.hint.common.ui.IDiffCompare

class PlanMealsOverview(val headerTitle: String, val headerDescription: String, val meals: List<PlanUiModel>): IPlanDetailsItem {
    override fun areItemsSame(other: IDiffCompare): Boolean = other is PlanMealsOverview && headerTitle == other.headerTitle

    override fun areContentsSame(other: IDiffCompare): Boolean {
        val newItem = other as PlanMealsOverview
        return headerDescription == newItem.headerDescription
                && meals == newItem.meals
    }
}
