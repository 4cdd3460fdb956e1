/*
 * A data class of nullable workout details, so equality compares every field. The sets field
 * defaults to null when it is omitted.
 */
package com.caltabex.hint.log.landing.workouts.server.model

import java.util.ArrayList

data class WorkoutDetails(
    val calories: Double?,
    val defaultDistance: Double?,
    val defaultDuration: Double?,
    val defaultEffort: String?,
    val description: String?,
    val favorite: Boolean?,
    val id: String?,
    val imageURL: String?,
    val name: String?,
    val type: String?,
    val sets: ArrayList<WorkoutSet>? = null
)
