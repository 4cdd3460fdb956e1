/*
 * Forwards the token to UserSubscriptionStatusApiManager's fetch and cancel requests and exposes
 * its four result and error streams as read-only LiveData. The identity Transformations.map calls
 * only narrow the type. The mapped streams subscribe to the manager's sources only while they have
 * active observers.
 */
package com.caltabex.hint.user.ui

import androidx.lifecycle.LiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel

import com.caltabex.hint.user.server.UserSubscriptionStatusApiManager
import com.caltabex.hint.user.server.model.SubscriptionStatus

class UserSubscriptionStatusViewModel : ViewModel() {
    companion object

    /**
     * One manager per view model, so its streams and pending results last as long as the view
     * model.
     */
    private val userSubsApiManager = UserSubscriptionStatusApiManager()
    val subscriptionStatusLiveData : LiveData<SubscriptionStatus?> = Transformations.map(userSubsApiManager.subscriptionStatusLiveData) {
        it
    }
    val userSubscriptionStatusErrorLiveData : LiveData<String?> = Transformations.map(userSubsApiManager.subscriptionStatusErrorLiveData) {
        it
    }
    val cancelSubscriptionLiveData : LiveData<SubscriptionStatus?> = Transformations.map(userSubsApiManager.cancelRazorpaySubscriptionLiveData) {
        it
    }
    val cancelSubscriptionErrorLiveData : LiveData<String?> = Transformations.map(userSubsApiManager.cancelRazorpaySubscriptionErrorLiveData) {
        it
    }

    fun getUserSubsInfo(token: String) {
        userSubsApiManager.getSubscriptionStatus(token)
    }

    fun cancelSubscription(token: String){
        userSubsApiManager.cancelSubscription(token)
    }
}
