/*
 * Connects EditWaterSummaryActivity to EditWaterSummaryManager. It exposes the manager's success
 * and error streams unchanged and wraps the chosen log ids in an EditWaterSummary body for each
 * post.
 */
package com.caltabex.hint.watersummary.ui

import androidx.lifecycle.LiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import com.caltabex.hint.watersummary.server.EditWaterSummaryManager
import com.caltabex.hint.watersummary.server.model.EditWaterSummary

class EditWaterSummaryViewModel: ViewModel() {

    private val manager = EditWaterSummaryManager()

    val waterEditSummaryLiveData: LiveData<Any> = Transformations.map(manager.editWaterSummaryResponseLiveData) {
        it
    }
    val waterEditSummaryErrorLiveData: LiveData<Any> = Transformations.map(manager.editWaterSummaryResponseErrorLiveData) {
        it
    }

    /**
     * The list is wrapped as given, with no check for an empty list.
     */
    fun postEditwaterSummary(recipes: ArrayList<Int>, token: String){
        manager.postEditWaterSummary(EditWaterSummary(recipes), token)
    }
}
