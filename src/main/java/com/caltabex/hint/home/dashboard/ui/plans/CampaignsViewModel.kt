/*
 * Exposes the campaign status held by its own CampaignsApiManager and forwards the fetch and
 * interest calls to that manager.
 */
package com.caltabex.hint.home.dashboard.ui.plans

import androidx.lifecycle.LiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel

class CampaignsViewModel : ViewModel() {

    private val campaignsApiManager: CampaignsApiManager
    val campaignStatusLiveData: LiveData<Boolean?>

    init {
        campaignsApiManager = CampaignsApiManager()
        // The identity map gives observers a read-only LiveData that follows the manager's
        // response.
        campaignStatusLiveData =
            Transformations.map(
                campaignsApiManager.responseLiveData
            ) { input -> input }
    }

    fun getPlansCampaignAvailability() {
        return campaignsApiManager.getPlansCampaignStatus()
    }

    fun postUserInterestForCampaign(userPersonalInfo: UserPersonalInfo) {
        return campaignsApiManager.postUserInterestForCampaign(userPersonalInfo)
    }
}
