/*
 * Holds one meal's name, calories, order value and recipe list, all nullable.
 */
package com.caltabex.hint.home.dashboard.ui.plans.day.server.model

data class Meal(
	val calories: Double?,
	val name: String?,
	val order: Int?,
	val recipes: List<Recipe>?
)
