/*
 * Checks whether the plans campaign is open and sends the user's interest in it. Both calls use
 * one fixed campaign id. Only the status check publishes a result, as a Boolean in
 * responseLiveData.
 */
package com.caltabex.hint.home.dashboard.ui.plans

import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.caltabex.hint.retrofit.campaign.CampaignServiceProvider

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The plans campaign: whether it is open, and the user's interest in it. Neither call sends a
 * token.
 */
class CampaignsApiManager {

    private val tag = "CampaignsApiManager"

    /**
     * This is null until the first status check finishes, then true or false.
     */
    private val _responseLiveData = MutableLiveData<Boolean?>()
    val responseLiveData: LiveData<Boolean?>
        get() = _responseLiveData

    /**
     * A failed fetch counts as a closed campaign.
     */
    fun getPlansCampaignStatus() {
        CampaignServiceProvider().campaignService.getCampaignStatus(PLANS_CAMPAIGN_ID).enqueue(object : Callback<Boolean> {
            override fun onResponse(call: Call<Boolean>, response: Response<Boolean>) {
                // The result is true only for a 2xx reply whose body is exactly true. A false
                // body, a null body and an error status all give false.
                _responseLiveData.postValue(response.isSuccessful && response.body() == true)
            }

            override fun onFailure(call: Call<Boolean>, t: Throwable) {
                Log.e(tag, t.localizedMessage ?: "")
                // A transport failure gives false, just like an unsuccessful reply, so observers
                // see only open or closed.
                _responseLiveData.postValue(false)
            }
        })
    }

    /**
     * The result is only logged.
     */
    fun postUserInterestForCampaign(userPersonalInfo: UserPersonalInfo) {
        // The campaign id goes with the user data, so the interest is recorded for the plans
        // campaign.
        CampaignServiceProvider().campaignService.postUserInterestForCampaign(PLANS_CAMPAIGN_ID, userPersonalInfo)
            .enqueue(object : Callback<Void> {
                override fun onResponse(call: Call<Void>, response: Response<Void>) {
                    // The status code is logged whether or not it shows success.
                    Log.d(tag, "postUserInterestForCampaign: ${response.code()}")
                }

                override fun onFailure(call: Call<Void>, t: Throwable) {
                    Log.e(tag, t.localizedMessage ?: "")
                }
            })
    }

    companion object {
        /**
         * Both calls use this id, so the status and the interest always refer to the same
         * campaign.
         */
        private const val PLANS_CAMPAIGN_ID = 1
    }
}
