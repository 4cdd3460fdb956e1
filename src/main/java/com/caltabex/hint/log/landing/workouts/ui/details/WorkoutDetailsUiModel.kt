/*
 * Holds a workout's details for the details screen, built from server WorkoutDetails by the
 * companion's build function. Build turns the type string into a WorkoutType and falls back to
 * default sets. Duration, effort, distance and sets are vars and can be reassigned after building.
 */
package com.caltabex.hint.log.landing.workouts.ui.details

import com.caltabex.hint.log.landing.workouts.server.model.Workout
import com.caltabex.hint.log.landing.workouts.server.model.WorkoutDetails
import com.caltabex.hint.log.landing.workouts.server.model.WorkoutSet
import com.caltabex.hint.log.landing.workouts.server.model.WorkoutType

import java.util.ArrayList
import java.util.Locale

class WorkoutDetailsUiModel(
    val workoutId: String,
    val workoutName: String,
    val workoutDescription: String,
    val type: WorkoutType,
    var duration: Double?,
    var effort: String?,
    var distance: Double?,
    val favorite: Boolean,
    var sets: ArrayList<WorkoutSet>? = null
) {
  companion object {
    fun build(workoutDetails: WorkoutDetails): WorkoutDetailsUiModel {
      val workoutType = getWorkoutType(workoutDetails.type)
      val sets = workoutDetails.sets
      // Without server-provided sets, fall back to defaults for the workout type and effort
      val actualSets =
          if (sets == null)
              WorkoutSet.buildDefaultWorkoutSets(workoutType, workoutDetails.defaultEffort)
          else sets
      // A missing id, name or description becomes an empty string and a missing favorite flag
      // becomes false. Duration, effort and distance are passed through, nulls included.
      return WorkoutDetailsUiModel(
          workoutDetails.id ?: "",
          workoutDetails.name ?: "",
          workoutDetails.description ?: "",
          workoutType,
          workoutDetails.defaultDuration,
          workoutDetails.defaultEffort,
          workoutDetails.defaultDistance,
          workoutDetails.favorite ?: false,
          actualSets)
    }

    fun getWorkoutType(workoutDetails: Workout): WorkoutType {
      // A workout with no type maps to WORKOUT_GENERAL, as does any type string that is not
      // recognised.
      return workoutDetails.type?.let { getWorkoutType(it) } ?: WorkoutType.WORKOUT_GENERAL
    }

    private fun getWorkoutType(type: String?): WorkoutType {
      // Matching ignores case under the root locale, so "Body Weight" and "BODY WEIGHT" both give
      // WORKOUT_BODY_WEIGHT. Null falls through to WORKOUT_GENERAL.
      return when (type?.toLowerCase(Locale.ROOT)) {
        "body weight" -> WorkoutType.WORKOUT_BODY_WEIGHT
        "isometric" -> WorkoutType.WORKOUT_ISOMETRIC
        "anaerobic" -> WorkoutType.WORKOUT_ANAEROBIC
        "aerobic" -> WorkoutType.WORKOUT_AEROBIC
        "weight training" -> WorkoutType.WORKOUT_WEIGHT_TRAINING
        "general" -> WorkoutType.WORKOUT_GENERAL
        else -> WorkoutType.WORKOUT_GENERAL
      }
    }

    const val LIGHT_EFFORT = "light"
    const val MODERATE_EFFORT = "moderate"
    const val VIGOROUS_EFFORT = "vigorous"
  }
}
