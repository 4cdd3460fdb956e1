/*
 * Builds a UserService with Retrofit, using the common base URL, the OkHttpProvider client and
 * Gson for JSON.
 */
package com.caltabex.hint.retrofit.user

import com.caltabex.hint.common.Hint
import com.caltabex.hint.retrofit.Api
import com.caltabex.hint.retrofit.OkHttpProvider

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class UserServiceProvider {

    /**
     * This is a function, not a stored property, so each call builds a new Retrofit and proxy.
     * Keeping the result avoids that repeated work.
     */
    fun getUserService(): UserService = Retrofit.Builder()
        .baseUrl(Api.API_BASE_URL)
        .client(OkHttpProvider.getClient(Hint.applicationContext))
        .addConverterFactory(GsonConverterFactory.create())
        .build().create(UserService::class.java)

}
