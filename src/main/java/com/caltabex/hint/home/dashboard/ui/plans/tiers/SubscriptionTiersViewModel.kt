/*
 * Owns a SubscriptionTiersDataManager, exposes its tier and error LiveData unchanged through
 * identity maps, and forwards fetch requests to it.
 */
package com.caltabex.hint.home.dashboard.ui.plans.tiers

import androidx.lifecycle.LiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel

class SubscriptionTiersViewModel: ViewModel() {

    val manager: SubscriptionTiersDataManager = SubscriptionTiersDataManager()

    val subscriptionTiersLiveData: LiveData<SubscriptionTiersResponse?> = Transformations.map(manager.subscriptionTiersLiveData) {
        it
    }

    val subscriptionTiersErrorLiveData: LiveData<String?> = Transformations.map(manager.subscriptionTiersErrorLiveData) {
        it
    }

    /**
     * Passes the caller's access token straight to the manager.
     */
    fun fetchSubscriptionTiers(token: String) {
        manager.fetchSubscriptionTiers(token)
    }
}
