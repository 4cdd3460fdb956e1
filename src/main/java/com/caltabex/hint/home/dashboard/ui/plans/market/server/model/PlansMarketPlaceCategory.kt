/*
 * Holds one marketplace category parsed by Gson, with the JSON keys "title" and "description"
 * filling categoryName and categoryDescription.
 */
package com.caltabex.hint.home.dashboard.ui.plans.market.server.model

import com.google.gson.annotations.SerializedName

data class PlansMarketPlaceCategory(
    val categoryId: String,
    @SerializedName("title") val categoryName: String,
    @SerializedName("description") val categoryDescription: String,
    val displayType: String,
    val plans: List<Plan>
)
