/*
 * Plan details row holding a plan id and its product ids. Any two such rows are the same item, so
 * only planId is diffed as content.
 */
package com.caltabex.hint.home.dashboard.ui.plans.market.model

import com.caltabex.hint.common.ui.IDiffCompare

class PlanDetailsChooseModel(val planId: String, val productIds: List<String>): IPlanDetailsItem {
    override fun areItemsSame(other: IDiffCompare): Boolean = other is PlanDetailsChooseModel

    override fun areContentsSame(other: IDiffCompare): Boolean {
        // The cast throws unless areItemsSame has already matched the type.
        val newItem = other as PlanDetailsChooseModel
        return planId == newItem.planId
    }
}
