/*
 * Describes one workout in which videoURL is the only nullable field; calories is a Float, while
 * distance and duration are Doubles.
 */
package com.caltabex.hint.home.dashboard.ui.plans.day.server.model

data class PlanDayWorkout(
	val calories: Float,
	val description: String,
	val distance: Double,
	val duration: Double,
	val effort: String,
	val id: String,
	val imageURL: String,
	val name: String,
	val order: Int,
	val type: String,
	val videoURL: String?
)
