/*
 * Turns a server RecipeCategories response into the ordered row models that
 * RecipeCategoriesAdapter shows.
 */
package com.caltabex.hint.home.dashboard.ui.recipes.categories

import com.caltabex.hint.home.dashboard.server.model.RecipeCategories
import com.caltabex.hint.home.dashboard.ui.featured.FeaturedCategoryChips
import com.caltabex.hint.home.dashboard.ui.featured.FeaturedRecipes

class RecipeCategoriesDataList(val items: ArrayList<IRecipeCategoriesListItem>) {

    companion object {
        /**
         * Order: one chips row if categories is non-null (even if empty), then a header and a
         * recipe list for each non-null featured group that has recipes. Missing name, description
         * or title become empty strings. Example: categories [a, null, b] plus three groups, one
         * with no recipes, gives a chips row of [a, b] and four more rows. A null response gives
         * an empty list.
         */
        fun buildDataList(recipeCategories: RecipeCategories?): RecipeCategoriesDataList {
            val items = ArrayList<IRecipeCategoriesListItem>()

            recipeCategories?.categories?.let { categories ->
                items.add(FeaturedCategoryChips(categories.filterNotNull()))
            }

            recipeCategories?.featuredRecipes?.filterNotNull()?.forEach { featuredRecipes ->
                if (!featuredRecipes.recipes.isNullOrEmpty()) {
                    items.add(RecipeCategoriesHeader(featuredRecipes.name ?: "", featuredRecipes.description ?: "", featuredRecipes.title ?: ""))
                    items.add(FeaturedRecipes(FeaturedRecipes.build(featuredRecipes), true))
                }
            }
            return RecipeCategoriesDataList(items)
        }
    }

}
