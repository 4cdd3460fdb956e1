package com.caltabex.hint.log.server.model

/**
 * A named group of [FeaturedRecipe] items with a title and description.
 */
class RecipeCategory(val name: String?, val recipes: List<FeaturedRecipe>?,
                     val description: String?, val title: String?)
