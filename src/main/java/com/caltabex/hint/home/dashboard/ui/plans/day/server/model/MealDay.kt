/*
 * Pairs a day number and calorie figure with a non-nullable list of Meal entries.
 */
package com.caltabex.hint.home.dashboard.ui.plans.day.server.model

data class MealDay(
	val calories: Double,
	val day: Int,
	val meals: List<Meal>
)
