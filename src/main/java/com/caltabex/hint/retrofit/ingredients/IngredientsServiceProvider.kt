/*
 * Builds a Gson-converting Retrofit instance on the shared OkHttp client and creates the
 * IngredientsService proxy from it.
 */
package com.caltabex.hint.retrofit.ingredients

import com.caltabex.hint.common.Hint
import com.caltabex.hint.retrofit.Api
import com.caltabex.hint.retrofit.OkHttpProvider

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class IngredientsServiceProvider {
    private val retrofit: Retrofit by lazy {
        Retrofit.Builder()
            .baseUrl(Api.API_BASE_URL)
            .client(OkHttpProvider.getClient(Hint.applicationContext))
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }

    /**
     * Initialized at construction, so the lazy retrofit block runs as soon as a provider is
     * created.
     */
    val ingredientsService: IngredientsService = retrofit.create(IngredientsService::class.java)

}
