/*
 * Turns a server workouts summary response into a UI model with current and goal values and list
 * items, each made by WorkoutsListItem.build.
 */
package com.caltabex.hint.workoutssummary.ui.model

import com.caltabex.hint.log.landing.workouts.ui.model.WorkoutsListItem
import com.caltabex.hint.workoutssummary.server.model.WorkoutsSummaryResponse

class WorkoutsSummaryUiModel(val current: Float, val goal: Float, val records: List<WorkoutsListItem>) {

    companion object {

        fun build(workoutsSummaryResponse: WorkoutsSummaryResponse): WorkoutsSummaryUiModel {
            val records = arrayListOf<WorkoutsListItem>()
            // A null workouts list leaves records empty, and null entries are skipped.
            workoutsSummaryResponse.workouts?.forEach {workout ->
                workout?.let {
                    val workoutListItem = WorkoutsListItem.build(workout)
                    records.add(workoutListItem)
                }
            }

            // A missing current or goal falls back to 0f.
            val current = workoutsSummaryResponse.current ?: 0f
            val goal = workoutsSummaryResponse.goal?: 0f

            return WorkoutsSummaryUiModel(current, goal, records)
        }

    }

}
