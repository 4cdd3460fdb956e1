/*
 * Wraps a PurchaseAction together with the product identifier it applies to.
 */
package com.caltabex.hint.home.dashboard.ui.paywall.server.model

data class TrackPurchaseAction(
    val action: PurchaseAction,
    val productId: String,
)
