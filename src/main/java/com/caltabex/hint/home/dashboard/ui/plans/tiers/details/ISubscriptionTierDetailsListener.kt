/*
 * Callback the plans-list row fires when its view-all label is tapped.
 */
package com.caltabex.hint.home.dashboard.ui.plans.tiers.details

interface ISubscriptionTierDetailsListener {
    fun onViewAllClicked()
}
