/*
 * Immutable recipe record holding an id, name, calories, serving size and unit, nutrition details,
 * and an image URL that may be null.
 */
package com.caltabex.hint.home.dashboard.ui.plans.market.server.model

import com.caltabex.hint.log.server.model.NutritionInfo

data class TypicalRecipe(
        val calories: Double,
        val imageUrl: String?,
        val name: String,
        val nutritionInfo: NutritionInfo,
        val recipeId: String,
        val servingSize: Double,
        val servingUnit: String

)
