/*
 * Passes a token and workout id to the activity's view model to fetch workout details, and returns
 * null when no view model is set.
 */
package com.caltabex.hint.log.landing.workouts.ui.details

import com.caltabex.hint.log.landing.workouts.ui.WorkoutsLoggingViewModel

internal class WorkoutDetailsFetcher(private val activity: WorkoutDetailsActivity) :
    (String, String) -> Unit? {
  override fun invoke(token: String, id: String): Unit? {
    val model: WorkoutsLoggingViewModel? = activity.workoutsLoggingViewModel
    return model?.fetchWorkoutDetails(token, id)
  }
}
