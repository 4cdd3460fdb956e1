/*
 * Body returned for a meal summary; either the recipes or the nutrition info may be absent.
 */
package com.caltabex.hint.mealsummary.server.model

import com.caltabex.hint.log.server.model.NutritionInfo
import com.caltabex.hint.log.server.model.Recipe

class MealSummaryResponse(
    val recipes: List<Recipe>?,
    val nutritionInfo: NutritionInfo?
)
