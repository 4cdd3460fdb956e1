/*
 * Builds the PlansService implementation with Retrofit, using the common base URL, the
 * OkHttpProvider client and Gson for JSON.
 */
package com.caltabex.hint.retrofit.plans

import com.caltabex.hint.common.Hint
import com.caltabex.hint.retrofit.Api
import com.caltabex.hint.retrofit.OkHttpProvider

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class PlansServiceProvider {

    /**
     * The property initializer runs once per provider instance, so each new provider builds its
     * own Retrofit and proxy.
     */
    val plansService: PlansService = Retrofit.Builder()
        .baseUrl(Api.API_BASE_URL)
        .client(OkHttpProvider.getClient(Hint.applicationContext))
        .addConverterFactory(GsonConverterFactory.create())
        .build().create(PlansService::class.java)

}
