/*
 * A server plan with price, billing interval, offers grouped by key, and the Play product used to
 * match store purchases.
 */
package com.caltabex.hint.billing

import androidx.annotation.Keep

@Keep
data class SubscriptionPlan(
    val planId: String,
    val name: String,
    val description: String,
    val amount: Long,
    val currency: String,
    val interval: Long,
    val period: String,
    val offers: Map<String, List<Offer>>,
    val playStoreProduct: PlayStoreProduct?,
)
