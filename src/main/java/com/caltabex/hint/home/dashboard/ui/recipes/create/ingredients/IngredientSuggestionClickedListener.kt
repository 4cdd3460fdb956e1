/*
 * Callback a suggestion row uses to report which ingredient the user tapped.
 */
package com.caltabex.hint.home.dashboard.ui.recipes.create.ingredients

interface IngredientSuggestionClickedListener {

    fun ingredientClicked(ingredient: IngredientSuggestionUiModel)
}
