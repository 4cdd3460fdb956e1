/*
 * Exposes a tier's detail response and error text from a SubscriptionTiersDataManager that this
 * ViewModel creates and owns. Callers start a fetch and then receive results only through the two
 * LiveData streams.
 */
package com.caltabex.hint.home.dashboard.ui.plans.tiers.details

import androidx.lifecycle.LiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel

import com.caltabex.hint.home.dashboard.ui.plans.tiers.SubscriptionTiersDataManager

class SubscriptionTierDetailsViewModel : ViewModel() {
    private val manager = SubscriptionTiersDataManager()
    /**
     * The identity map turns the manager's stream into read-only LiveData.
     */
    val subscriptionTierDetailsLiveData: LiveData<SubscriptionTierDetailsResponse> = Transformations.map(
        manager.subscriptionTierDetailsLiveData) { it}
    val subscriptionTierDetailsErrorLiveData: LiveData<String?> = Transformations.map(
        manager.subscriptionTierDetailsErrorLiveData) { it }

    fun fetchSubscriptionTierDetails(token: String, tierId: String) {
        manager.fetchSubscriptionTierDetails(token, tierId)
    }
}
