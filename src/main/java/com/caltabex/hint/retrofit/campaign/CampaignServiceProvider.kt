/*
 * Builds a Gson-converting Retrofit instance on the shared OkHttp client and creates the
 * CampaignService proxy from it.
 */
package com.caltabex.hint.retrofit.campaign

import com.caltabex.hint.common.Hint
import com.caltabex.hint.retrofit.Api
import com.caltabex.hint.retrofit.OkHttpProvider

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class CampaignServiceProvider {
    private val retrofit: Retrofit by lazy {
        Retrofit.Builder()
            .baseUrl(Api.API_BASE_URL)
            .client(OkHttpProvider.getClient(Hint.applicationContext))
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }

    /**
     * Created in the constructor, which forces the lazy retrofit to initialize right away.
     */
    val campaignService: CampaignService = retrofit.create(CampaignService::class.java)
}
