/*
 * Callback for a tapped recipe in a plan day, passing the recipe, the tapped view, its image URL,
 * and an optional title and meal type.
 */
package com.caltabex.hint.home.dashboard.ui.plans.day.model

import android.view.View
import com.caltabex.hint.log.server.model.MealType
import com.caltabex.hint.log.suggestions.model.RecipeSuggestionUiModel

interface PlanDayMealClickListener {
    fun recipeDetailsClicked(recipeSuggestionUiModel: RecipeSuggestionUiModel, clickedView: View, imageUrl: String, foodTitle: String?, mealType: MealType?)
}
