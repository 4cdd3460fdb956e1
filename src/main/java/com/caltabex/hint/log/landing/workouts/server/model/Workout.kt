/*
 * Holds one workout's nullable details and sets. Every field except videoURL must be passed, and
 * videoURL defaults to null.
 */
package com.caltabex.hint.log.landing.workouts.server.model

import java.util.ArrayList

class Workout(
    val description: String?,
    val id: String?,
    val imageURL: String?,
    val name: String?,
    val type: String?,
    val calories: Float?,
    val distance: Float?,
    val duration: Float?,
    val current: Float?,
    val goal: Float?,
    val effort: String?,
    val logId: Int?,
    val videoURL: String? = null,
    val sets: ArrayList<WorkoutSet>?
)
