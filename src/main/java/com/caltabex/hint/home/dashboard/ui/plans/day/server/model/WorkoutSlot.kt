/*
 * Describes a workout slot whose name, duration and workout list may be null.
 */
package com.caltabex.hint.home.dashboard.ui.plans.day.server.model

data class WorkoutSlot(
    val name: String?,
    val duration: Int?,
    val workouts: List<PlanDayWorkout>?
)
