/*
 * Callbacks for reporting a changed active plan and offering subscription product ids.
 */
package com.caltabex.hint.home.dashboard.ui.plans.market.server.model

interface IPlanDetailsListener {

    fun onPlanChangeListener(activePlanName: String)

    fun presentSubscriptionOptions(productIds: ArrayList<String>)
}
