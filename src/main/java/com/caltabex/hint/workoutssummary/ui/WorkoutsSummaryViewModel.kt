/*
 * Wraps a WorkoutsSummaryManager: getworkoutsSummary forwards a fetch, and the two LiveData fields
 * expose the manager's response, mapped into a UI model, and its error message.
 */
package com.caltabex.hint.workoutssummary.ui

import androidx.lifecycle.LiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel

import com.caltabex.hint.workoutssummary.server.WorkoutsSummaryManager
import com.caltabex.hint.workoutssummary.ui.model.WorkoutsSummaryUiModel

class WorkoutsSummaryViewModel : ViewModel() {
    private val manager = WorkoutsSummaryManager()

    val workoutsSummaryLiveData: LiveData<WorkoutsSummaryUiModel> =
        Transformations.map(manager.workoutsSummaryResponseLiveData) {
            // Null responses pass through as null instead of being built into a model.
            it?.let { workoutsSummaryServerModel ->
                WorkoutsSummaryUiModel.build(workoutsSummaryServerModel)
            }
        }

    val workoutsSummaryErrorLiveData: LiveData<String> = Transformations.map(manager.workoutsSummaryResponseErrorLiveData) {
            it
        }

    fun getworkoutsSummary(date: Long, authToken: String) {
        manager.fetchWorkoutSummary(date, authToken)
    }
}
