/*
 * Catalog holding a nullable group ordering and a nullable list of workout groups.
 */
package com.caltabex.hint.log.landing.workouts.server.model

data class WorkoutsCatalog(
    val groupsOrder: List<String>?,
    val workoutGroups: List<WorkoutGroup>?
)
