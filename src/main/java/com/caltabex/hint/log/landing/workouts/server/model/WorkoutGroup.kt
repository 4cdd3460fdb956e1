/*
 * Pairs an optional group name with an optional list of workouts.
 */
package com.caltabex.hint.log.landing.workouts.server.model

data class WorkoutGroup(
    val groupName: String?,
    val workouts: List<Workout>?
)
