package com.caltabex.hint.retrofit.onboarding

import com.caltabex.hint.common.Hint
import com.caltabex.hint.retrofit.Api
import com.caltabex.hint.retrofit.OkHttpProvider

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Retrofit provider
 */
class OnboardingServiceProvider {
    /**
     * Returns instance of the service which can be used to call onboarding endpoints on server.
     */
    fun getOnboardingService(): OnboardingService = Retrofit.Builder()
            .baseUrl(Api.API_BASE_URL)
            .client(OkHttpProvider.getClient(Hint.applicationContext))
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(OnboardingService::class.java)

}
