/*
 * Holds one workout day as a list of workout slots.
 */
package com.caltabex.hint.home.dashboard.ui.plans.day.server.model

data class WorkoutDay(
    val workoutSlots: List<WorkoutSlot>
)
