/*
 * Callback through which workout rows report a tapped item and its view.
 */
package com.caltabex.hint.log.landing.workouts.ui.adapter

import android.view.View
import com.caltabex.hint.log.landing.workouts.ui.model.WorkoutsListItem

interface WorkoutSelectedListener {

    fun onWorkoutSelected(workoutsListItem: WorkoutsListItem, clickedView: View)
}
