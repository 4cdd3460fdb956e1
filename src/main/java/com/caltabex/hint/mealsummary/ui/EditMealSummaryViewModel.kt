/*
 * Links the edit screen to EditMealSummaryManager. It keeps one manager for the ViewModel's
 * lifetime, exposes the manager's result and error streams, and turns the screen's selection into
 * a request body.
 */
package com.caltabex.hint.mealsummary.ui

import androidx.lifecycle.LiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import com.caltabex.hint.log.suggestions.model.RecipeSuggestionUiModel
import com.caltabex.hint.mealsummary.server.EditMealSummaryManager
import com.caltabex.hint.mealsummary.server.model.EditMealSummary

class EditMealSummaryViewModel : ViewModel() {

    private val manager = EditMealSummaryManager()
    /**
     * The identity map only republishes the manager's value as a nullable type, and it forwards
     * values only while it has an active observer.
     */
    val mealEditSummaryLiveData: LiveData<Any?> =
        Transformations.map(manager.editMealSummaryResponseLiveData) {
            it
        }

    val mealEditSummaryErrorLiveData: LiveData<String?> =
        Transformations.map(manager.editMealSummaryResponseErrorLiveData) {
            it
        }

    fun postEditMealSummary(recipes: ArrayList<RecipeSuggestionUiModel>, token: String) {
        // If no selected recipe has a log id, a request is still posted, with an empty id list.
        manager.postEditDietSummary(EditMealSummary.toServerBody(recipes), token)
    }
}
