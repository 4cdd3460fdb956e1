/*
 * Holds a logged day's totals and workouts. Gson fills loggedDateString from the JSON key
 * loggedDate.
 */
package com.caltabex.hint.log.landing.workouts.server.model

import com.google.gson.annotations.SerializedName

class WorkoutLoggedResponse(
    @SerializedName(value = "loggedDate")
    val loggedDateString: String?,
    val totalCalories: Double?,
    val totalDuration: Double?,
    val workoutsLogged: List<Workout>?
)
