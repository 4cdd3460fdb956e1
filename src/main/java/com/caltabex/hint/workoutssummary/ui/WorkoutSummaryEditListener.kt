/*
 * Callback a row uses to report that a workout was selected or deselected.
 */
package com.caltabex.hint.workoutssummary.ui

import com.caltabex.hint.log.landing.workouts.ui.model.WorkoutsListItem

interface WorkoutSummaryEditListener {
    fun onWorkoutSelected(workoutsListItem: WorkoutsListItem, selected: Boolean)
}
