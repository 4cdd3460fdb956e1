/*
 * Lists the workout kinds. Default set building gives special values to three of them.
 */
package com.caltabex.hint.log.landing.workouts.server.model

enum class WorkoutType {
    WORKOUT_AEROBIC,
    WORKOUT_ANAEROBIC,
    WORKOUT_GENERAL,
    WORKOUT_WEIGHT_TRAINING,
    WORKOUT_BODY_WEIGHT,
    WORKOUT_ISOMETRIC
}
