/*
 * Fetches and cancels the user's subscription through the subscriptions service, each call sending
 * the token as a Bearer header and reporting back asynchronously. Each operation has its own pair
 * of LiveData: one for the returned SubscriptionStatus, one for a fixed error message. Unlike the
 * other managers, neither error stream is cleared before a new request, so a late observer can
 * receive an earlier error.
 */
package com.caltabex.hint.user.server

import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.caltabex.hint.remoteconfig.FirebaseRemoteConfigManager
import com.caltabex.hint.retrofit.subscriptions.SubscriptionsServiceProvider
import com.caltabex.hint.user.server.model.SubscriptionStatus

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class UserSubscriptionStatusApiManager {

    private val tag = "UserSubscriptionStatusApiManager"

    /**
     * Carries three outcomes: a status body, null meaning the server answered 404 and no
     * subscription exists, or no new value when the request failed.
     */
    private val _subscriptionStatusLiveData = MutableLiveData<SubscriptionStatus>()
    val subscriptionStatusLiveData: LiveData<SubscriptionStatus>
        get() = _subscriptionStatusLiveData


    private val _subscriptionStatusErrorLiveData = MutableLiveData<String>()
    val subscriptionStatusErrorLiveData: LiveData<String>
        get() = _subscriptionStatusErrorLiveData

    /**
     * Receives the status the server returns after cancelling, kept apart from the fetch stream so
     * observers of one are not triggered by the other.
     */
    private val _cancelRazorpaySubscriptionLiveData = MutableLiveData<SubscriptionStatus>()
    val cancelRazorpaySubscriptionLiveData: LiveData<SubscriptionStatus>
        get() = _cancelRazorpaySubscriptionLiveData


    private val _cancelRazorpaySubscriptionErrorLiveData = MutableLiveData<String>()
    val cancelRazorpaySubscriptionErrorLiveData: LiveData<String>
        get() = _cancelRazorpaySubscriptionErrorLiveData




    fun getSubscriptionStatus(userToken: String) {

        val subscriptionsService = SubscriptionsServiceProvider().subscriptionsService
        // The token is prefixed with 'Bearer ' here, so callers pass the raw token.
        subscriptionsService.getSubscriptionStatus("Bearer $userToken").enqueue(object : Callback<SubscriptionStatus?> {

            override fun onFailure(call: Call<SubscriptionStatus?>, t: Throwable) {
                Log.e(tag, t.localizedMessage ?: "")
                _subscriptionStatusErrorLiveData.postValue("Error trying to fetch user info!")
            }

            override fun onResponse(
                call: Call<SubscriptionStatus?>,
                response: Response<SubscriptionStatus?>
            ) {

                //if valid response
                if (response.isSuccessful && response.body() != null) {
                    //post the subscription status
                    _subscriptionStatusLiveData.postValue(response.body())
                } else if (response.code() == 404) { //if no subscription has been found, then post a null
                    _subscriptionStatusLiveData.postValue(null)
                } else {
                    // Reached for other error codes and for a successful reply with no body, such
                    // as 204, so an empty success counts as an error rather than as no
                    // subscription.
                    this.onFailure(call, java.lang.RuntimeException("Invalid Response in onResponse!"))
                }
            }
        })

    }

    /**
     * The remote-config flag is consulted on each call rather than once per manager instance.
     */
    fun cancelSubscription(token: String) {

        // if shouldCancelRzpSubscriptionImmediately() is true, pass cancelAtCycleEnd as 0, otherwise 1
        val cancelAtCycleEnd =
            if (FirebaseRemoteConfigManager.shouldCancelRzpSubscriptionImmediately()) 0 else 1

        val subscriptionsService = SubscriptionsServiceProvider().subscriptionsService
        subscriptionsService.cancelRazorpaySubscription("Bearer $token", cancelAtCycleEnd).enqueue(object : Callback<SubscriptionStatus?> {

            override fun onFailure(call: Call<SubscriptionStatus?>, t: Throwable) {
                Log.e(tag, t.localizedMessage ?: "")
                _cancelRazorpaySubscriptionErrorLiveData.postValue("Error trying to cancel subscription!")
            }

            override fun onResponse(
                call: Call<SubscriptionStatus?>,
                response: Response<SubscriptionStatus?>
            ) {

                //if valid response
                if (response.isSuccessful && response.body() != null) {

                    Log.d(tag, "Subscription Cancelled")

                    //post the subscription status
                    _cancelRazorpaySubscriptionLiveData.postValue(response.body())

                } else {
                    // Only a 2xx reply with a body counts as success; a 404 here is an error,
                    // unlike in getSubscriptionStatus.
                    this.onFailure(call, java.lang.RuntimeException("Invalid Response in onResponse!"))
                }
            }
        })

    }
}
