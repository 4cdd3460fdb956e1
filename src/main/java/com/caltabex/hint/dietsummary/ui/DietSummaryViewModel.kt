/*
 * Exposes the diet summary fetch to the UI: getDietSummary asks a DietSummaryManager to load data,
 * and results come back through two LiveData streams that turn the manager's response into a
 * UserNutritionInfo or pass its error through.
 */
package com.caltabex.hint.dietsummary.ui

import androidx.lifecycle.LiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel

import com.caltabex.hint.dietsummary.server.DietSummaryManager
import com.caltabex.hint.dietsummary.ui.model.UserNutritionInfo

class DietSummaryViewModel : ViewModel() {

    private val manager: DietSummaryManager = DietSummaryManager()

    /**
     * A null response stays null rather than being built.
     */
    val userNutritionInfoLiveData = Transformations.map(manager.userNutritionInfoLiveData) { response ->
        if(response != null) {
            UserNutritionInfo.build(response)
        } else {
            null
        }
    }

    val userNutritionInfoErrorLiveData: LiveData<String?> = Transformations.map(manager.userNutritionInfoErrorLiveData) {
        it
    }

    fun getDietSummary(date: Long, token: String) {
        manager.fetchDietSummary(date, token)
    }
}
