/*
 * Request body pairing a plan id with its start date for activation.
 */
package com.caltabex.hint.home.dashboard.ui.plans.market.server.model

data class ActivatePlan(
    val planId: String,
    val startDate: String
)
