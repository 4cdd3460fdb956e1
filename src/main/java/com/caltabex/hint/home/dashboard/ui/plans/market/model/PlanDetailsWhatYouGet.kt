/*
 * Plan details row listing what a plan includes, with one identity for the type.
 */
package com.caltabex.hint.home.dashboard.ui.plans.market.model

import com.caltabex.hint.common.ui.IDiffCompare

class PlanDetailsWhatYouGet(val items: List<String>): IPlanDetailsItem {

    override fun areItemsSame(other: IDiffCompare): Boolean = other is PlanDetailsWhatYouGet

    override fun areContentsSame(other: IDiffCompare): Boolean {
        val newItem = other as PlanDetailsWhatYouGet
        // List equality compares elements in order, so reordering the same strings counts as a
        // change.
        return items == newItem.items
    }
}
