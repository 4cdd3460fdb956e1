/*
 * Callbacks a today-section row uses to open diet, meal, water and workout summaries.
 */
package com.caltabex.hint.home.dashboard.ui.today

import com.caltabex.hint.log.server.model.MealType

interface TodaySectionHandler {
    fun launchDietSummary()
    fun launchMealSummary(mealType: MealType)
    fun launchWaterSummary()
    fun launchWorkoutsSummary()
}
