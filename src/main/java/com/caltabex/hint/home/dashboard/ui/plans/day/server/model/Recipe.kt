/*
 * Holds one recipe's id, name, calories, serving size and unit, and image URL, all nullable.
 */
package com.caltabex.hint.home.dashboard.ui.plans.day.server.model

data class Recipe(
	val calories: Double?,
	val imageUrl: String?,
	val name: String?,
	val recipeId: Int?,
	val servingSize: Double?,
	val servingUnit: String?
)
