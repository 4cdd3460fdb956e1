/*
 * Callbacks from a plan-day section header, for toggling view-all expansion and adding one meal
 * type's recipes to the cart.
 */
package com.caltabex.hint.home.dashboard.ui.plans.day.model

import com.caltabex.hint.log.server.model.MealType
import com.caltabex.hint.log.suggestions.model.RecipeSuggestionUiModel

interface PlanDayHeaderClickListener {
    fun onViewAllClicked(isExpanded: Boolean, headerName: String)
    fun onAddAllToCartClicked(recipes: List<RecipeSuggestionUiModel>, mealType: MealType)
}
