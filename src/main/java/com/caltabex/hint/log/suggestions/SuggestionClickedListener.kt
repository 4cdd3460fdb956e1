/*
 * Callbacks a suggestion row uses to add a meal or recipe to the log, or remove a recipe.
 */
package com.caltabex.hint.log.suggestions

import com.caltabex.hint.log.suggestions.model.RecipeSuggestionUiModel

interface SuggestionClickedListener {
    fun addMealToLog(mealId: Long, newCount: Int)
    fun addRecipeToLog(recipeSuggestionUiModel: RecipeSuggestionUiModel?)
    fun removeRecipeFromLog(recipeSuggestionUiModel: RecipeSuggestionUiModel)
}
