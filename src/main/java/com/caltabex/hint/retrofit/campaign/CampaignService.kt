/*
 * Declares campaign endpoints that send no Authorization header. They read a campaign's boolean
 * status and post user personal info as the request body.
 */
package com.caltabex.hint.retrofit.campaign

import com.caltabex.hint.home.dashboard.ui.plans.UserPersonalInfo

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

interface CampaignService {

    @GET("/api/campaigns/{id}")
    fun getCampaignStatus(@Path("id") campaignId: Int):
            Call<Boolean>

    /**
     * Call<Void> discards any response body, leaving only the status to inspect.
     */
    @POST("/api/campaigns/{id}/responses")
    fun postUserInterestForCampaign(
        @Path("id") campaignId: Int, @Body
        userPersonalInfo: UserPersonalInfo
    ): Call<Void>

}
