/*
 * Header row for a meal section of a plan day, used in list diffing.
 */
package com.caltabex.hint.home.dashboard.ui.plans.day.model

import com.caltabex.hint.common.ui.IDiffCompare
import com.caltabex.hint.log.server.model.MealType
import com.caltabex.hint.log.suggestions.model.RecipeSuggestionUiModel

class PlanDayItemHeader(val headerName: String,
                        val totalCalories: String,
                        var isExpanded: Boolean,
                        val hideHeader: Boolean,
                        var recipes: List<RecipeSuggestionUiModel>?,
                        var isFutureDate: Boolean,
                        val disableAddAll: Boolean = false) : IPlanDayItem {
    /**
     * Identity is the header name alone, so a header with the same name but new data counts as the
     * same row with changed content.
     */
    override fun areItemsSame(other: IDiffCompare): Boolean =
        other is PlanDayItemHeader && headerName == other.headerName

    override fun areContentsSame(other: IDiffCompare): Boolean {
        // Precondition: other must be a PlanDayItemHeader, or this cast throws ClassCastException.
        // Pairs that passed areItemsSame meet this rule.
        other as PlanDayItemHeader
        // disableAddAll is not part of this check, so a change to that flag alone does not count
        // as changed content.
        return totalCalories == other.totalCalories &&
                isExpanded == other.isExpanded &&
                hideHeader == other.hideHeader &&
                recipes == other.recipes &&
                MealType.getMealType(headerName) == MealType.getMealType(other.headerName) &&
                isFutureDate == other.isFutureDate
    }
}
