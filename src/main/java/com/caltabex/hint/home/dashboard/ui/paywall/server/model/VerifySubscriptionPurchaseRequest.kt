/*
 * Bundles payment token, identifiers and signature with plan details; all strings are required.
 */
package com.caltabex.hint.home.dashboard.ui.paywall.server.model

import java.util.UUID

data class VerifySubscriptionPurchaseRequest(
    val externalTransactionToken: String,
    val paymentId: String,
    val orderId: String,
    val signature: String,
    val subscriptionId: String,
    val planId: String,
    val offerId: String?,
    val hintPlanId: UUID?,
)
