/*
 * Callback through which a recipe row reports its recipe and new checked state after each tap.
 */
package com.caltabex.hint.mealsummary.ui

import com.caltabex.hint.log.suggestions.model.RecipeSuggestionUiModel

interface MealSummaryEditListener {
    fun onRecipeSelected(recipeSuggestionUiModel: RecipeSuggestionUiModel, selected: Boolean)
}
