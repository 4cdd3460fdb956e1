/*
 * Four combinations of having a subscription and having an active plan, as reported to the host.
 */
package com.caltabex.hint.home.dashboard.ui.plans.status

enum class SubscriptionAndPlanStatus {
    NO_SUBSCRIPTION_AND_NO_ACTIVE_PLAN,
    NO_SUBSCRIPTION_AND_ACTIVE_PLAN,
    SUBSCRIPTION_AND_NO_ACTIVE_PLAN,
    SUBSCRIPTION_AND_ACTIVE_PLAN
}
