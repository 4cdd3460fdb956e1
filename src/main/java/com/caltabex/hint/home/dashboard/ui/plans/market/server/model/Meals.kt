/*
 * Meal group pairing a title and description with its recipes.
 */
package com.caltabex.hint.home.dashboard.ui.plans.market.server.model

data class Meals(
    val description: String,
    val recipes: List<Recipe>,
    val title: String
)
