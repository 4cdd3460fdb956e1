/*
 * Row with no data for a workout rest day; any two instances count as the same item with the same
 * content.
 */
package com.caltabex.hint.home.dashboard.ui.plans.day.model

import com.caltabex.hint.common.ui.IDiffCompare

class PlanDayRestWorkoutItem : IPlanDayItem {
    override fun areItemsSame(other: IDiffCompare): Boolean {
        return other is PlanDayRestWorkoutItem
    }

    override fun areContentsSame(other: IDiffCompare): Boolean {
        return true
    }
}
