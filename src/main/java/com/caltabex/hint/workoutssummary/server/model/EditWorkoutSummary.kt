/*
 * Builds the edit request body from the log ids of the given workout items, kept in list order.
 */
package com.caltabex.hint.workoutssummary.server.model

import com.caltabex.hint.log.landing.workouts.ui.model.WorkoutsListItem

import java.util.ArrayList

class EditWorkoutSummary(
    val logIds: List<Int>
) {

    companion object {
        fun toServerBody(recipes: ArrayList<WorkoutsListItem>): EditWorkoutSummary {
            val logIds = ArrayList<Int>()
            recipes.forEach { recipe ->
                recipe.logId?.also {
                    logIds.add(it)
                }
            }
            return EditWorkoutSummary(logIds)
        }
    }
}
