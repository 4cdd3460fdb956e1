/*
 * Serves the dashboard screen by wrapping a DashboardDataManager that it creates and owns.
 * fetchHomeContent starts a load, and the outcome comes back through dashboardDataListLiveData as
 * a built DashboardDataList, or through errorLiveData. Animation flags live here so they outlast
 * configuration changes.
 */
package com.caltabex.hint.home.dashboard.ui

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel

import com.caltabex.hint.home.dashboard.model.DashboardDataList
import com.caltabex.hint.home.dashboard.server.DashboardDataManager
import com.caltabex.hint.home.dashboard.ui.plans.market.toPlanStoreMealPreference

class DashboardViewModel : ViewModel() {

    private val manager = DashboardDataManager()

    val showFoodLogPopupLiveData = MutableLiveData<Boolean>()


    /**
     * Transformations.map only runs while the result is observed. A null payload maps to null
     * instead of being built.
     */
    val dashboardDataListLiveData =
        Transformations.map(manager.getDashboardDataLiveData()) { nullableData ->
            nullableData?.let {
                DashboardDataList.build(
                    nullableData
                )
            }
        }


    /**
     * This is an identity map, exposing the manager's error stream as a plain LiveData.
     */
    val errorLiveData =
        Transformations.map(manager.getDashboardDataErrorLiveData()) { error ->
            error
        }

    var runDashboardLayoutAnimations: Boolean = true
    var runSettingsLayoutAnimations: Boolean = true

    fun fetchHomeContent(
        token: String, gender: String, calories: String, diet: String?, tags: String?
    ) {
        // diet is converted with toPlanStoreMealPreference only when it is present. A null diet,
        // and tags, are passed through unchanged.
        manager.fetchHomeContent(
            token,
            gender,
            calories,
            if (diet != null) diet.toPlanStoreMealPreference() else null,
            tags
        )
    }

    fun registerFCMToken(bearerToken: String, token: String) {
        manager.registerFCMToken(
            bearerToken,
            token
        )
    }

}
