/*
 * Dashboard item that holds a list of recipe suggestion models, with a factory that builds those
 * models from a server RecipeCategory and diff checks based on list size and element equality.
 */
package com.caltabex.hint.home.dashboard.ui.featured

import com.caltabex.hint.common.ui.IDiffCompare
import com.caltabex.hint.home.dashboard.model.IDashboardItem
import com.caltabex.hint.home.dashboard.ui.recipes.categories.IRecipeCategoriesListItem
import com.caltabex.hint.log.server.model.RecipeCategory
import com.caltabex.hint.log.suggestions.model.RecipeSuggestionUiModel

class FeaturedRecipes(val list: List<RecipeSuggestionUiModel>, val hideScrollIndicator: Boolean = false) : IDashboardItem, IRecipeCategoriesListItem {

    companion object {

        /**
         * Builds the recipe models for the non-null recipes of [item].
         * Returns an empty list if [item] or its recipes are null.
         */
        fun build(item: RecipeCategory?): List<RecipeSuggestionUiModel> {

            val list = mutableListOf<RecipeSuggestionUiModel>()

            item?.recipes?.filterNotNull()?.forEach {
                // Truncates rather than rounds: a totalCalories of 245.8 becomes 245 and is shown
                // as "245 kcal"; a null value gives "0 kcal".
                val calorieNumber = it.totalCalories?.toFloat()?.toInt() ?: 0
                list.add(
                    RecipeSuggestionUiModel(
                        it.name ?: "",
                        String.format(
                            "%d kcal",
                            calorieNumber
                        ),
                        it.imageURL ?: "",
                        it.recipeID?.toString() ?: "",
                        it.servingUnit ?: "",
                        category = item.name,
                        displayInitialDetails = item.description,
                        listViewImageUrl = it.listViewImageUrl
                    )
                )
            }

            return list
        }
    }

    override fun areItemsSame(model: IDiffCompare): Boolean {
        // Lists of equal length count as the same item, whatever recipes they hold.
        return model is FeaturedRecipes &&
                list.size == model.list.size
    }

    override fun areContentsSame(model: IDiffCompare): Boolean {
        // Unchecked cast, so any other model type throws ClassCastException.
        val recipes = model as FeaturedRecipes
        // Compares by index into the other list, which must be at least as long as this one or the
        // lookup throws IndexOutOfBoundsException.
        list.forEachIndexed { i: Int, recipe: RecipeSuggestionUiModel ->
            if (recipe != recipes.list[i]) {
                return false
            }
        }
        return true
    }
}
