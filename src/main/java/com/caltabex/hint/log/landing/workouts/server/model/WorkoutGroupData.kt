/*
 * Same shape as a workout group, but it holds list items instead of workouts.
 */
package com.caltabex.hint.log.landing.workouts.server.model

import com.caltabex.hint.log.landing.workouts.ui.model.WorkoutsListItem

data class WorkoutGroupData(
    val groupName: String?,
    val workouts: List<WorkoutsListItem>?
)
