/*
 * Plan card model shared by the marketplace and plan day lists. Cards are identified as items by
 * planId.
 */
package com.caltabex.hint.home.dashboard.ui.plans.market.model

import com.caltabex.hint.common.ui.IDiffCompare
import com.caltabex.hint.home.dashboard.ui.plans.day.model.IPlanDayItem

class PlanUiModel(
    val title: String,
    val description: String,
    val imageUrl: String?,
    val planId: String,
    val category: String? = null,
    val type: String,
    val tag: String?
): IPlansMarketPlaceItem, IPlanDayItem {
    override fun areItemsSame(other: IDiffCompare): Boolean {
        return other is PlanUiModel && planId == other.planId
    }

    override fun areContentsSame(other: IDiffCompare): Boolean {
        val newItem = other as PlanUiModel
        // Only title, imageUrl, category and type are compared, so an edit to description or tag
        // alone leaves the card unchanged.
        return title == newItem.title
                && imageUrl == newItem.imageUrl
                && category == newItem.category
                && type == newItem.type
    }
}
