/*
 * Mutable holder of one ingredient's identifier, name, quantity and unit.
 */
package com.caltabex.hint.home.dashboard.ui.recipes.create

data class Ingredient(
    var ingredientID: String,
    var name: String,
    var quantity: Double,
    var unit: String
)
