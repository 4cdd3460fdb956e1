/*
 * Requests a meal summary through a manager and maps the manager's response LiveData into a UI
 * model labelled with the last requested meal type. A null response maps to null, and error
 * strings pass through unchanged.
 */
package com.caltabex.hint.mealsummary.ui

import androidx.lifecycle.LiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel

import com.caltabex.hint.log.server.model.MealType
import com.caltabex.hint.mealsummary.server.MealSummaryManager
import com.caltabex.hint.mealsummary.ui.model.MealSummaryUiModel

class MealSummaryViewModel : ViewModel() {

    private val manager: MealSummaryManager = MealSummaryManager()
    /**
     * Written before each fetch and read only when a response emits, so every mapped model carries
     * whichever meal type was requested most recently.
     */
    private var mealTypeString: String = ""
    val mealSummaryLiveData: LiveData<MealSummaryUiModel?> = Transformations.map(manager.mealSummaryResponseLiveData) {
        if (it != null) {
            MealSummaryUiModel.build(mealTypeString, it)
        } else {
            null
        }
    }
    val mealSummaryErrorLiveData: LiveData<String> = Transformations.map(manager.mealSummaryResponseErrorLiveData) {
        it
    }

    /**
     * The type is stored before the fetch starts so that the mapping already sees it when the
     * response arrives.
     */
    fun getMealSummary(date: Long, mealType: MealType, token: String) {
        mealTypeString = mealType.type
        manager.fetchDietSummary(date, mealType.type, token)
    }

}
