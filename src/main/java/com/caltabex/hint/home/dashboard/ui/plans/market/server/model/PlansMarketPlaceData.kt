/*
 * Wraps the category list, which is nullable, so every reader must handle null.
 */
package com.caltabex.hint.home.dashboard.ui.plans.market.server.model

data class PlansMarketPlaceData(
    val categories: List<PlansMarketPlaceCategory>?
)
