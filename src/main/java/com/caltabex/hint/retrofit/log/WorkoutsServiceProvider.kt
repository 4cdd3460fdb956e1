/*
 * Creates a Retrofit proxy for the workout endpoints, with the shared base URL, OkHttp client and
 * Gson JSON conversion.
 */
package com.caltabex.hint.retrofit.log

import com.caltabex.hint.common.Hint
import com.caltabex.hint.retrofit.Api
import com.caltabex.hint.retrofit.OkHttpProvider

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Workouts service provider is used to instantiate the services
 */
class WorkoutsServiceProvider {

    /**
     * Built once, when the provider is constructed; each new provider builds its own Retrofit.
     */
    val workoutsLogService: WorkoutsLogService = Retrofit.Builder()
            .baseUrl(Api.API_BASE_URL)
            .client(OkHttpProvider.getClient(Hint.applicationContext))
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(WorkoutsLogService::class.java)

}
