/*
 * Turns WaterSummaryManager's raw response and error streams into LiveData the activity observes.
 */
package com.caltabex.hint.watersummary.ui

import androidx.lifecycle.LiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import com.caltabex.hint.watersummary.server.WaterSummaryManager
import com.caltabex.hint.watersummary.ui.model.WaterSummaryUiModel

class WaterSummaryViewModel : ViewModel() {

    private val manager: WaterSummaryManager = WaterSummaryManager()
    val waterSummaryLiveData: LiveData<WaterSummaryUiModel?>
    val waterSummaryErrorLiveData: LiveData<String?>

    init {
        // A null response stays null; any other is converted through WaterSummaryUiModel.build.
        waterSummaryLiveData = Transformations.map(manager.waterSummaryResponseLiveData) {
            it?.let {
                WaterSummaryUiModel.build(it)
            }
        }
        // Passes errors through unchanged.
        waterSummaryErrorLiveData = Transformations.map(manager.waterSummaryResponseErrorLiveData) {
            it
        }
    }

    /**
     * Returns nothing; the results arrive through the two LiveData fields.
     */
    fun getWaterSummary(date: Long, token: String) {
        manager.fetchWaterSummary(date, token)
    }
}
