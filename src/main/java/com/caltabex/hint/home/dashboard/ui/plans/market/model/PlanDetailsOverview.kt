/*
 * Plan details header row with one description. Every instance counts as the same item, so only
 * the description is diffed.
 */
package com.caltabex.hint.home.dashboard.ui.plans.market.model

import com.caltabex.hint.common.ui.IDiffCompare

class PlanDetailsOverview(val headerDescription: String): IPlanDetailsItem {
    override fun areItemsSame(other: IDiffCompare): Boolean = other is PlanDetailsOverview

    override fun areContentsSame(other: IDiffCompare): Boolean {
        val newItem = other as PlanDetailsOverview
        return headerDescription == newItem.headerDescription
    }
}
