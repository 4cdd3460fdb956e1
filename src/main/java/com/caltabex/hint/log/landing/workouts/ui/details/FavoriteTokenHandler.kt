/*
 * Callback taking a token that adds the activity's current workout to the user's favorites or
 * removes it, as set by the checked flag.
 */
package com.caltabex.hint.log.landing.workouts.ui.details

internal class FavoriteTokenHandler(
    private val checked: Boolean,
    private val activity: WorkoutDetailsActivity
) : (String) -> Unit {
  override fun invoke(token: String) {
    // Nothing happens when the activity has no workout item, id or view model.
    if (checked) {
      activity.workoutsListItem?.workoutId?.let { id ->
        activity.workoutsLoggingViewModel?.addUserFavorite(token, id)
      }
    } else {
      activity.workoutsListItem?.workoutId?.let { id ->
        activity.workoutsLoggingViewModel?.removeUserFavorite(token, id)
      }
    }
  }
}
