/*
 * Converts a raw WorkoutsCatalog into display-ready data. buildFromCatalog copies groupsOrder
 * through unchanged and sorts each group's workouts by name. The private WorkoutGroupData helper
 * then turns those workouts into WorkoutsListItem rows. Finally the groups themselves are sorted
 * by groupName.
 */
package com.caltabex.hint.log.landing.workouts.server.model

import com.caltabex.hint.common.SafeLet
import com.caltabex.hint.log.landing.workouts.ui.model.WorkoutsListItem

data class WorkoutsCatalogData(
    val groupsOrder: List<String>?,
    val workoutGroups: List<WorkoutGroupData>?
) {
    companion object {
        fun buildFromCatalog(catalog: WorkoutsCatalog): WorkoutsCatalogData {
            return WorkoutsCatalogData(
                catalog.groupsOrder,
                catalog.workoutGroups?.map {
                    // Sorting happens before filtering: sortedBy puts null names first, so Run,
                    // null, Bike becomes null, Bike, Run, and the helper then drops the nameless
                    // entry.
                    WorkoutGroupData(it?.groupName, it?.workouts?.sortedBy { workout -> workout?.name })
                }?.sortedBy {
                    it.groupName
                })
        }

        // Workouts lacking a name, id, image or type are left out.
        private fun WorkoutGroupData(groupName: String?, workouts: List<Workout?>?): WorkoutGroupData {
            val workoutItems = arrayListOf<WorkoutsListItem>()
            workouts?.forEach { workoutItem ->
                workoutItem?.let { workout ->
                    SafeLet.safeLet(workout.name, workout.id, workout.imageURL, workout.type) {
                            name,
                            id,
                            imageURL,
                            type,
                        ->
                        workoutItems.add(
                            WorkoutsListItem(
                                workoutName = name,
                                workoutId = id,
                                imageUrl = imageURL,
                                description = "",
                                type = type,
                                logId = workout.logId,
                                videoURL = workout.videoURL,
                            )
                        )
                    }
                }
            }
            // The argument is a list of WorkoutsListItem, so this call resolves to the other
            // WorkoutGroupData overload, not back into this helper.
            return WorkoutGroupData(groupName, workoutItems)
        }
    }
}
