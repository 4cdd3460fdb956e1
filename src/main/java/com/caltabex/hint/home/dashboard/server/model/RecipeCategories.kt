/*
 * Pairs featured RecipeCategory entries with category names; both lists may be null.
 */
package com.caltabex.hint.home.dashboard.server.model

import com.caltabex.hint.log.server.model.RecipeCategory

data class RecipeCategories (
    val featuredRecipes : List<RecipeCategory>?,
    val categories : List<String>?
)
