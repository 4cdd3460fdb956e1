/*
 * Builds small JSON property sets for taps, scrolls and impressions on the featured recipes
 * sections of the Home screen and the Recipes tab, and hands each set to TrackingUtils.trackClick
 * with an event name from the private constants. The public methods come in Home and Recipes pairs
 * that differ only in the "location" value, so one event name can be split by screen in reports.
 * Callers only pass a Context, and nothing is kept between calls.
 */
package com.caltabex.hint.home.dashboard

import android.content.Context

import com.caltabex.hint.tracking.TrackingUtils

import org.json.JSONObject

object FeaturedRecipesTracker {
    private const val HOME_FEATURED_CATEGORY_CHIPS_SCROLL = "Scrolled Categories List"
    private const val HOME_FEATURED_CATEGORIES_SHOWED = "Viewed Featured Recipes"
    private const val RECIPES_TAB_FEATURED_CATEGORY_SCROLL = "Scrolled Featured Categories List"
    private const val FEATURED_CATEGORY_SCROLL = "Scrolled Featured Recipes Carousel"

    private const val VIEW_ALL = "View All"
    private const val CLICKED_HOME_CATEGORY = "Tapped Featured Category"
    private const val CLICKED_FEATURED_CATEGORY_RECIPE = "Tapped Featured Recipe"
    private const val CLICKED_CATEGORY_KEY = "Category"
    private const val CLICKED_RECIPE_ID_KEY = "Recipe Id"

    fun trackHomeFeaturedCategoryClicked(context: Context, categoryTag: String) {
        JSONObject().run {
            put("location", "Home")
            put("Category", categoryTag)

            TrackingUtils.trackClick(context, CLICKED_HOME_CATEGORY, this)
        }
    }

    /**
     * Unlike the Home variant, a category tap on the Recipes tab is reported under the "View All"
     * event name, though it still carries the category.
     */
    fun trackRecipeTabFeaturedCategoryClicked(context: Context, categoryTag: String) {
        JSONObject().run {
            put("location", "Recipes")
            put("Category", categoryTag)
            TrackingUtils.trackClick(context, VIEW_ALL, this)
        }
    }

    /**
     * Recipe taps carry both the category and the recipe id, so one "Tapped Featured Recipe" event
     * name serves both screens.
     */
    fun trackHomeFeaturedRecipeClicked(context: Context, categoryTag: String, recipeId: String) {
        JSONObject().run {
            put("location", "Home")
            put("Category", categoryTag)
            put("Recipe Id", recipeId)
            TrackingUtils.trackClick(context, CLICKED_FEATURED_CATEGORY_RECIPE, this)
        }
    }

    fun trackRecipeTabFeaturedRecipeClicked(context: Context, categoryTag: String, recipeId: String) {
        JSONObject().run {
            put("location", "Recipes")
            put("Category", categoryTag)
            put("Recipe Id", recipeId)
            TrackingUtils.trackClick(context, CLICKED_FEATURED_CATEGORY_RECIPE, this)
        }
    }

    /**
     * Scrolls also go through trackClick. The carousel scroll sends no direction field, unlike the
     * chip and list scroll events below.
     */
    fun trackHomeFeaturedCategoryScrolled(context: Context) {
        JSONObject().run {
            put("location", "Home")
            TrackingUtils.trackClick(context, FEATURED_CATEGORY_SCROLL, this)
        }
    }

    fun trackRecipeTabFeaturedCategoryScrolled(context: Context) {
        JSONObject().run {
            put("location", "Recipes")
            TrackingUtils.trackClick(context, FEATURED_CATEGORY_SCROLL, this)
        }
    }

    /**
     * The direction is a fixed value, "Right" here and "Down" in the next method, and is not
     * measured from the gesture.
     */
    fun trackRecipeTabFeaturedCategoriesChipsScrolled(context: Context) {
        JSONObject().run {
            put("location", "Recipes")
            put("direction", "Right")
            TrackingUtils.trackClick(context, HOME_FEATURED_CATEGORY_CHIPS_SCROLL, this)
        }
    }

    fun trackRecipeTabFeaturedCategoriesScrolledVertically(context: Context) {
        JSONObject().run {
            put("location", "Recipes")
            put("direction", "Down")
            TrackingUtils.trackClick(context, RECIPES_TAB_FEATURED_CATEGORY_SCROLL, this)
        }
    }

    /**
     * Both impression methods share the "Viewed Featured Recipes" event name and differ only by
     * location.
     */
    fun trackHomeFeaturedCategoryShown(context: Context) {
        JSONObject().run {
            put("location", "Home")
            TrackingUtils.trackClick(context, HOME_FEATURED_CATEGORIES_SHOWED, this)
        }
    }

    fun trackRecipeTabFeaturedCategoryShown(context: Context) {
        JSONObject().run {
            put("location", "Recipes")
            TrackingUtils.trackClick(context, HOME_FEATURED_CATEGORIES_SHOWED, this)
        }
    }
}
