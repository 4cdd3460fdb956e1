/*
 * Callbacks that open a meal or recipe detail view, given the clicked view plus the image URL and
 * title to show; mealType is optional and defaults to null.
 */
package com.caltabex.hint.log.suggestions

import android.view.View
import com.caltabex.hint.log.server.model.MealType
import com.caltabex.hint.log.suggestions.model.RecipeSuggestionUiModel

interface SuggestionDetailsClickedListener {
    fun mealDetailsClicked(mealId: Long, clickedView: View, imageUrl: String, foodTitle: String)
    fun recipeDetailsClicked(
        recipeSuggestionUiModel: RecipeSuggestionUiModel,
        clickedView: View,
        imageUrl: String,
        foodTitle: String,
        mealType: MealType? = null
    )
}
