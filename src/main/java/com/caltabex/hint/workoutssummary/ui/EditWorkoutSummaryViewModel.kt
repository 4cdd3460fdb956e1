/*
 * Passes the edit manager's success and error streams to the screen unchanged. It also converts
 * the selected workout items into the server body before posting.
 */
package com.caltabex.hint.workoutssummary.ui

import androidx.lifecycle.LiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel

import com.caltabex.hint.log.landing.workouts.ui.model.WorkoutsListItem
import com.caltabex.hint.workoutssummary.server.EditWorkoutSummaryManager
import com.caltabex.hint.workoutssummary.server.model.EditWorkoutSummary

import java.util.ArrayList

class EditWorkoutSummaryViewModel : ViewModel() {

    private val manager: EditWorkoutSummaryManager = EditWorkoutSummaryManager()

    /**
     * Transformations.map passes each value through as is. The manager's source is observed only
     * while this LiveData has an active observer.
     */
    val workoutEditSummaryLiveData: LiveData<Any?> =
        Transformations.map(manager.editWorkoutSummaryResponseLiveData) {
            it
        }

    val workoutEditSummaryErrorLiveData: LiveData<Any?> =
        Transformations.map(manager.editWorkoutSummaryResponseErrorLiveData) {
            it
        }

    /**
     * The conversion drops items without a log id before the request is sent.
     */
    fun postEditWorkoutSummary(
        workouts: ArrayList<WorkoutsListItem>,
        token: String
    ) = manager.postEditWorkoutSummary(EditWorkoutSummary.toServerBody(workouts), token)
}
