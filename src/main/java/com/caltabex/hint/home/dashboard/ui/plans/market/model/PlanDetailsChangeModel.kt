/*
 * Plan details row carrying the active plan's name. Rows match as items by that name, and their
 * contents always count as equal.
 */
package com.caltabex.hint.home.dashboard.ui.plans.market.model

import com.caltabex.hint.common.ui.IDiffCompare

class PlanDetailsChangeModel(val activePlanName: String): IPlanDetailsItem {

    override fun areItemsSame(other: IDiffCompare): Boolean =
        other is PlanDetailsChangeModel && activePlanName == other.activePlanName

    override fun areContentsSame(other: IDiffCompare): Boolean {
        val newItem = other as PlanDetailsChangeModel
        return true
    }

}
