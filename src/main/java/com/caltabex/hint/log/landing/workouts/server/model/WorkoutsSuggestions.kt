/*
 * Three nullable workout lists: all static workouts, favorites, and recents.
 */
package com.caltabex.hint.log.landing.workouts.server.model

class WorkoutsSuggestions(
    val allStaticWorkouts: List<Workout>?,
    val favoriteWorkouts: List<Workout>?,
    val recentWorkouts: List<Workout>?
)
