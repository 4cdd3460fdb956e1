/*
 * Bundles one plan day's meal day, workout day, string order list, image, name, plan id and start
 * date, every field nullable.
 */
package com.caltabex.hint.home.dashboard.ui.plans.day.server.model

data class PlanDayResponse(
	val planId: String?,
	val day: Int?,
	val imageURL: String?,
	val mealDay: MealDay?,
	val name: String?,
	val order: List<String>?,
	val workoutDay: WorkoutDay?,
	val planStartDate: String?
)
