/*
 * Every field defaults to null, so a detail may carry any subset of its parts.
 */
package com.caltabex.hint.home.dashboard.ui.plans.tiers.details

data class TierDetail(
    val headline: String? = null,
    val title: String? = null,
    val subTitle: String? = null,
    val description: String? = null,
    val images: List<String>? = null
)
