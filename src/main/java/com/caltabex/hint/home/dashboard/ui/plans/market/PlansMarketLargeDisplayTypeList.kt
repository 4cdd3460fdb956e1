/*
 * Wraps the marketplace categories in one list-diffing item, and builds flat plan UI models from
 * "large" categories. Any two instances count as the same item, so a list holds one such row.
 * Content equality depends on the equality of the wrapped lists.
 */
package com.caltabex.hint.home.dashboard.ui.plans.market

import com.caltabex.hint.common.ui.IDiffCompare
import com.caltabex.hint.home.dashboard.ui.plans.market.model.PlanUiModel
import com.caltabex.hint.home.dashboard.ui.plans.market.server.model.PlansMarketPlaceCategory
import java.util.ArrayList

class PlansMarketLargeDisplayTypeList(val items: ArrayList<PlansMarketPlaceCategory>) : IDiffCompare {

    override fun areItemsSame(newItem: IDiffCompare): Boolean {
        return newItem is PlansMarketLargeDisplayTypeList
    }

    override fun areContentsSame(newItem: IDiffCompare): Boolean {

        // Casts without a check, so it relies on areItemsSame having matched the type first.
        return items == (newItem as PlansMarketLargeDisplayTypeList).items
    }

    companion object {

        fun buildLargeDisplayTypeList(placeData: List<PlansMarketPlaceCategory>?): List<PlanUiModel> {
            val largePlansList = arrayListOf<PlanUiModel>()
            placeData?.let { data ->
                if (data.isNotEmpty()) {
                    data.forEach {
                        // The match ignores case, so "Large" and "LARGE" both qualify. Other
                        // categories are dropped.
                        if (it.displayType.lowercase() == "large") {

                            // Each plan becomes one model carrying its category's name and display
                            // type. A null description becomes an empty string.
                            it.plans.forEach { plan ->

                                val planModel = PlanUiModel(plan.title,
                                    plan.description ?: "",
                                    plan.imageUrl,
                                    plan.planId,
                                    it.categoryName,
                                    it.displayType,
                                    plan.tag)
                                largePlansList.add(planModel)
                            }
                        }
                    }
                }
            }
            // A null or empty input returns an empty list.
            return largePlansList
        }
    }

}
