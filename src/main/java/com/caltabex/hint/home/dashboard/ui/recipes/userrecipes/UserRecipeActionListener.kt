/*
 * Callbacks for edit and delete requests made on a single user recipe item.
 */
package com.caltabex.hint.home.dashboard.ui.recipes.userrecipes

import com.caltabex.hint.log.suggestions.model.RecipeSuggestionUiModel

interface UserRecipeActionListener {

    fun onEditRecipe(recipe: RecipeSuggestionUiModel)

    fun onDeleteRecipe(recipe: RecipeSuggestionUiModel)
}
