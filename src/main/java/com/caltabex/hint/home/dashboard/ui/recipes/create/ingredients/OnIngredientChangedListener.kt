package com.caltabex.hint.home.dashboard.ui.recipes.create.ingredients

import com.caltabex.hint.home.dashboard.ui.recipes.create.Ingredient

/**
 * Has a single abstract method, so callers may pass a lambda.
 */
fun interface OnIngredientChangedListener {

    //called whenever an ingredient has been successfully added to ingredients list
    fun onIngredientAdded(ingredient: Ingredient)
}
