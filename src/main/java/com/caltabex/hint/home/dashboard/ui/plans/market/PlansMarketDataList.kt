/*
 * Flattens market categories into one list of rows for the plans marketplace. Each category
 * becomes an optional header followed by one promo row holding its plans, each of which carries
 * the category name and display type.
 */
package com.caltabex.hint.home.dashboard.ui.plans.market

import com.caltabex.hint.home.dashboard.ui.plans.market.model.IPlansMarketPlaceItem
import com.caltabex.hint.home.dashboard.ui.plans.market.model.PlanPromoList
import com.caltabex.hint.home.dashboard.ui.plans.market.model.PlanUiModel
import com.caltabex.hint.home.dashboard.ui.plans.market.model.PlansCategoriesHeader
import com.caltabex.hint.home.dashboard.ui.plans.market.server.model.PlansMarketPlaceCategory

class PlansMarketDataList(val items: ArrayList<IPlansMarketPlaceItem>) {

    companion object {

        fun buildDataList(placeData: List<PlansMarketPlaceCategory>?): PlansMarketDataList {
            val items = ArrayList<IPlansMarketPlaceItem>()

            // A null or empty category list gives an empty items list.
            if (!placeData.isNullOrEmpty()) {
                placeData.forEach {
                    // The check ignores case, so "LARGE" and "large" both skip the header, while
                    // "medium" gets a header before its plans.
                    if (it.displayType.lowercase() != "large") {
                        items.add(PlansCategoriesHeader(it.categoryName, it.categoryDescription, it.categoryName))
                    }
                    val planUiModels = ArrayList<PlanUiModel>()
                    it.plans.forEach { plan ->
                        planUiModels.add(PlanUiModel(
                                title = plan.title,
                                category = it.categoryName,
                                imageUrl = plan.imageUrl,
                                planId = plan.planId,
                                description = plan.description ?: "",
                                type = it.displayType,
                                tag = plan.tag
                        ))
                    }
                    // One promo row is added for each category, even when it has no plans.
                    items.add(PlanPromoList(planUiModels))
                }
            }

            return PlansMarketDataList(items)
        }
    }
}
