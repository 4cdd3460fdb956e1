/*
 * Holds a recipe's name, identifier and image address as plain strings.
 */
package com.caltabex.hint.home.dashboard.ui.plans.market.server.model

data class Recipe(
    val imageURL: String,
    val name: String,
    val recipeID: String
)
