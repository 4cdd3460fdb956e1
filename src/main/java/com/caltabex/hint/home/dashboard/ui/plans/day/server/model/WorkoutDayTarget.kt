/*
 * Pairs a workout day's duration with its goal, both as doubles.
 */
package com.caltabex.hint.home.dashboard.ui.plans.day.server.model

data class WorkoutDayTarget(
    val duration: Double,
    val goal: Double
)
