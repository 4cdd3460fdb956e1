/*
 * Server reply for a date's workout summary, in which every field may be absent.
 */
package com.caltabex.hint.workoutssummary.server.model

import com.caltabex.hint.log.landing.workouts.server.model.Workout

class WorkoutsSummaryResponse(
    val loggedDate: String?,
    val current: Float?,
    val goal: Float?,
    val workouts: List<Workout>?
)
