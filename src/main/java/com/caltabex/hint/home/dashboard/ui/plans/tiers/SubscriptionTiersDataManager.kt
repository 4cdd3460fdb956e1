/*
 * Loads the tier list and a single tier's details from the subscriptions service with asynchronous
 * Retrofit calls. Each fetch builds a new service provider and sends the token as "Bearer
 * <token>". Results are published through LiveData pairs that callers observe: one pair member
 * holds the response body and the other holds an error message.
 */
package com.caltabex.hint.home.dashboard.ui.plans.tiers

import androidx.lifecycle.MutableLiveData
import com.caltabex.hint.home.dashboard.ui.plans.tiers.details.SubscriptionTierDetailsResponse
import com.caltabex.hint.retrofit.subscriptions.SubscriptionsServiceProvider
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SubscriptionTiersDataManager {
    /**
     * Retrofit on Android delivers callbacks on the main thread, which the value setters below
     * require.
     */
    val subscriptionTiersLiveData = MutableLiveData<SubscriptionTiersResponse>()
    val subscriptionTiersErrorLiveData = MutableLiveData<String>()
    val subscriptionTierDetailsLiveData = MutableLiveData<SubscriptionTierDetailsResponse>()
    val subscriptionTierDetailsErrorLiveData = MutableLiveData<String>()

    fun fetchSubscriptionTiers(token: String) {
        val serviceProvider = SubscriptionsServiceProvider()
        val response: Call<SubscriptionTiersResponse> = serviceProvider.subscriptionsService.getSubscriptionTiers("Bearer $token")

        response.enqueue(object: Callback<SubscriptionTiersResponse> {
            override fun onResponse(call: Call<SubscriptionTiersResponse>, response: Response<SubscriptionTiersResponse>) {
                if (response.isSuccessful) {
                    // A successful response with an empty body posts null here.
                    subscriptionTiersLiveData.value = response.body()
                } else {
                    // For a non-2xx status, message() is the HTTP reason phrase, which can be
                    // empty.
                    subscriptionTiersErrorLiveData.value = response.message()
                }
            }

            override fun onFailure(call: Call<SubscriptionTiersResponse>, t: Throwable) {
                // Covers network and conversion failures. t.message can be null, and that null is
                // posted as the error.
                subscriptionTiersErrorLiveData.value = t.message
            }
        })
    }

    fun fetchSubscriptionTierDetails(token: String, tierId: String) {
        val serviceProvider = SubscriptionsServiceProvider()
        val response: Call<SubscriptionTierDetailsResponse> = serviceProvider.subscriptionsService.getSubscriptionTierDetails("Bearer $token", tierId)

        response.enqueue(object: Callback<SubscriptionTierDetailsResponse> {
            override fun onResponse(call: Call<SubscriptionTierDetailsResponse>, response: Response<SubscriptionTierDetailsResponse>) {
                if (response.isSuccessful) {
                    // Same handling as the tier list: the body may be null, and errors go to the
                    // details error LiveData.
                    subscriptionTierDetailsLiveData.value = response.body()
                } else {
                    subscriptionTierDetailsErrorLiveData.value = response.message()
                }
            }

            override fun onFailure(call: Call<SubscriptionTierDetailsResponse>, t: Throwable) {
                // The throwable's message is posted even when it is null.
                subscriptionTierDetailsErrorLiveData.value = t.message
            }
        })
    }
}
