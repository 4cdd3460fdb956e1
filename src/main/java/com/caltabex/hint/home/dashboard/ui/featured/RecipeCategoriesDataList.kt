/*
 * Flattens the server's recipe categories into list rows. One chip row comes first whenever a
 * categories list exists, then a header and a featured recipes row for each non-null group that
 * has recipes; null text fields become empty strings.
 */
package com.caltabex.hint.home.dashboard.ui.featured

import com.caltabex.hint.home.dashboard.server.model.RecipeCategories

class RecipeCategoriesDataList(val items: ArrayList<IRecipeCategoriesListItem>) {
    companion object {

        fun buildDataList(recipeCategories: RecipeCategories?): RecipeCategoriesDataList {
            val result = ArrayList<IRecipeCategoriesListItem>()
           if (recipeCategories?.categories != null){
               result.add(FeaturedCategoryChips(recipeCategories.categories.filterNotNull()))
           }

            recipeCategories?.featuredRecipes?.filterNotNull()?.forEach {
                val featuredRecipes = it.recipes
                // A group with null or empty recipes adds no rows; for example, two groups with
                // one empty give chips, a header and a recipes row.
                if (!featuredRecipes.isNullOrEmpty()) {
                    val header = RecipeCategoriesHeader(it.name ?: "", it.description ?: "",it.title?:"")
                    result.add(header)
                    val featuredRecipesMeal = FeaturedRecipes.build(it)
                    result.add(FeaturedRecipes(featuredRecipesMeal,true))
                }

            }

            return RecipeCategoriesDataList(items = result)

        }


    }
}
