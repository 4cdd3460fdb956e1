/*
 * Converts a meal summary server response into the screen model. Each non-null recipe becomes a
 * suggestion row, and the response's nutrition info becomes food details for the given meal type.
 */
package com.caltabex.hint.mealsummary.ui.model

import com.caltabex.hint.log.landing.ui.details.model.FoodDetails
import com.caltabex.hint.log.suggestions.model.RecipeSuggestionUiModel
import com.caltabex.hint.mealsummary.server.model.MealSummaryResponse

class MealSummaryUiModel(val mealType: String, val foodDetails: FoodDetails, val recipes: List<RecipeSuggestionUiModel>) {
    companion object {
        fun build(mealType: String, mealSummaryResponse: MealSummaryResponse): MealSummaryUiModel {
            val recipeSuggestionUiModels = mutableListOf<RecipeSuggestionUiModel>()
            // A null recipes list and null entries are both skipped, so the resulting list may be
            // empty but never contains nulls.
            mealSummaryResponse.recipes?.forEach { recipe ->
                if (recipe != null) {
                    // Missing fields get defaults: the name becomes "--", the image, id and unit
                    // become empty strings, and the serving size becomes 0. Calories are formatted
                    // to one decimal with the default locale, so 245.67 becomes "245.7" (or
                    // "245,7" under a comma locale). The current and original serving sizes start
                    // out equal.
                    recipeSuggestionUiModels.add(
                        RecipeSuggestionUiModel(
                            recipe.name ?: "--",
                            String.format("%.1f", recipe.totalCalories ?: 0.0f),
                            recipe.smallImageURL ?: "",
                            recipe.recipeID?.toString() ?: "",
                            recipe.servingUnit ?: "",
                            true,
                            recipe.servingSize ?: 0.0f,
                            logId = recipe.logId,
                            originalServingSize = (recipe.servingSize ?: 0.0f)
                        )
                    )
                }
            }

            // Meal Summary FoodDetails
            val foodDetails = FoodDetails.build(mealSummaryResponse.nutritionInfo, mealType)
            return MealSummaryUiModel(mealType, foodDetails, recipeSuggestionUiModels)
        }
    }
}
