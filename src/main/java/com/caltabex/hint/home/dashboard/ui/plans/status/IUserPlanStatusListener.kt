/*
 * Lets the host receive the subscription and plan outcome, together with the active plan's name or
 * null.
 */
package com.caltabex.hint.home.dashboard.ui.plans.status

interface IUserPlanStatusListener {
    fun handlePlanStatus(status: SubscriptionAndPlanStatus, activePlan: String?)
}
