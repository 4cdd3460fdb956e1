/*
 * Pairs two free-form strings, an action type and a location, unchecked.
 */
package com.caltabex.hint.home.dashboard.ui.paywall.server.model

data class PurchaseAction(
    val type: String,
    val location: String,
)
