/*
 * Subscription state with optional Long dates; active and cancellable are never null.
 */
package com.caltabex.hint.user.server.model

data class SubscriptionStatus(
    val productId: String?,
    val startDate: Long?,
    val renewalDate: Long?,
    val endDate: Long?,
    val active: Boolean,
    val cancellable: Boolean
)
