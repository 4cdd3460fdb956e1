/*
 * Carries the plan identifier plus an optional offer identifier that may be null.
 */
package com.caltabex.hint.home.dashboard.ui.paywall.server.model

data class CreateSubscriptionRequest(
    val planId: String,
    val offerId: String?,
)
