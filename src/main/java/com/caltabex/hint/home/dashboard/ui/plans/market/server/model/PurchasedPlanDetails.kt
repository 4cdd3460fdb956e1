package com.caltabex.hint.home.dashboard.ui.plans.market.server.model

// A data class to hold all purchase info
data class PurchasedPlanDetails(
    val purchaseToken: String,
    val orderId: String,
    val planId: String? = null,
    val productId: String,
    val startDate: String? = null
)
