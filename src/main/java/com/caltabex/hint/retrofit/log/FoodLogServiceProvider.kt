package com.caltabex.hint.retrofit.log

import com.caltabex.hint.common.Hint
import com.caltabex.hint.retrofit.Api
import com.caltabex.hint.retrofit.OkHttpProvider

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Food log service provider is used to instantiate the services
 */
class FoodLogServiceProvider {
    /**
     * Returns instance of the service which can be used to call food logging endpoints on server.
     */
    val foodLogService: FoodLogService = Retrofit.Builder()
        .baseUrl(Api.API_BASE_URL)
        .client(OkHttpProvider.getClient(Hint.applicationContext))
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(FoodLogService::class.java)
}
