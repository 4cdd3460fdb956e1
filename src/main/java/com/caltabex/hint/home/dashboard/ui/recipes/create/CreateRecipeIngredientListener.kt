/*
 * Callbacks that an ingredient row raises when its edit or delete button is tapped.
 */
package com.caltabex.hint.home.dashboard.ui.recipes.create

interface CreateRecipeIngredientListener {
    fun deleteIngredient(ingredient: Ingredient)

    fun editIngredient(ingredient: Ingredient)
}
