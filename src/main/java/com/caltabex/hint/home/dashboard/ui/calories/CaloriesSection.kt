/*
 * Dashboard list item carrying calorie values keyed by Long; any two calorie sections count as the
 * same item and differ only by content.
 */
package com.caltabex.hint.home.dashboard.ui.calories

import com.caltabex.hint.common.ui.IDiffCompare
import com.caltabex.hint.home.dashboard.model.IDashboardItem

import java.util.LinkedHashMap

class CaloriesSection(val calorieValues: LinkedHashMap<Long, Float>) : IDashboardItem {
    override fun areItemsSame(other: IDiffCompare): Boolean {
        return other is CaloriesSection
    }

    override fun areContentsSame(other: IDiffCompare): Boolean {
        // Compares entry lists, so key order matters as well as values.
        return other is CaloriesSection && calorieValues.toList() == other.calorieValues.toList()
    }
}
