/*
 * Holds the ready-to-show percentages and texts for today's calorie, macro, water, workout and
 * meal summaries as one dashboard item, with diff checks for list updates.
 */
package com.caltabex.hint.home.dashboard.ui.today

import com.caltabex.hint.common.ui.IDiffCompare
import com.caltabex.hint.home.dashboard.model.IDashboardItem

data class TodayInfoSection(
        val caloriesConsumedPercentage: Float,
        val caloriesCenterText: CharSequence,

        val carbsConsumedPercentage: Float,
        val carbsConsumedText: CharSequence,

        val fatConsumedPercentage: Float,
        val fatConsumedText: CharSequence,

        val proteinConsumedPercentage: Float,
        val proteinConsumedText: CharSequence,

        val waterConsumedText: CharSequence,

        val workoutBurntText: CharSequence,

        val breakfastConsumedText: CharSequence,

        val lunchConsumedText: CharSequence,

        val snacksConsumedText: CharSequence,

        val dinnerConsumedText: CharSequence,
) : IDashboardItem {
    /**
     * Any two instances match, so a new one is treated as an update of the existing item rather
     * than an insertion.
     */
    override fun areItemsSame(other: IDiffCompare): Boolean {
        return other is TodayInfoSection
    }

    /**
     * Uses the generated data-class equality over every field, so any changed value marks the
     * content as different.
     */
    override fun areContentsSame(other: IDiffCompare): Boolean {
        return this == other
    }
}
