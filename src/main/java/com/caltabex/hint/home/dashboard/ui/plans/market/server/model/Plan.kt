/*
 * Plan summary as parsed from JSON; the companion holds three planType strings.
 */
package com.caltabex.hint.home.dashboard.ui.plans.market.server.model

import com.google.gson.annotations.SerializedName

data class Plan (
    val description: String?,
    val imageUrl: String,
    @field:SerializedName("id")
    val planId: String,
    val planType: String,
    val title: String,
    val tag: String?
) {

    companion object {
        const val PLAN_TYPE_SMALL = "SMALL"
        const val PLAN_TYPE_MEDIUM = "MEDIUM"
        const val PLAN_TYPE_LARGE = "LARGE"
    }
}
