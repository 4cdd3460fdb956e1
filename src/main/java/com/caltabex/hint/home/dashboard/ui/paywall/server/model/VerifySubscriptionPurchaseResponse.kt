/*
 * Carries the subscription result: identifiers, renewal and acknowledgement flags, times and
 * numeric codes.
 */
package com.caltabex.hint.home.dashboard.ui.paywall.server.model

data class VerifySubscriptionPurchaseResponse(
    val userId: String,
    val purchaseToken: String,
    val subscriptionId: String,
    val orderId: String,
    val autoRenewEnabled: Boolean,
    val startTime: Long,
    val endTime: Long,
    val acknowledged: Boolean,
    val paymentState: Long,
    val notificationType: Long,
)
