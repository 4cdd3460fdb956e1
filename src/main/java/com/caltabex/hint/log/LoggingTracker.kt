/*
 * Turns logging-screen interactions into analytics events. Each method puts its arguments into a
 * JSONObject of tags under the keys "location" and "option" and hands the tags with a fixed event
 * name to TrackingUtils. The three list-viewing methods report through trackPage, and every other
 * method reports through trackClick. The public location constants are string values that callers
 * can pass to the methods that take a String location. The object keeps no state, so its methods
 * can be called in any order.
 */
package com.caltabex.hint.log

import android.content.Context
import com.caltabex.hint.log.server.model.MealType
import com.caltabex.hint.tracking.TrackingUtils
import org.json.JSONObject

@Suppress("ConstantConditionIf")
object LoggingTracker {
    /**
     * Private event names, each passed as the event-name argument by exactly one method below.
     */
    private const val TAPPED_LOG_FAB_BUTTON = "Tapped on FAB button"
    private const val TAPPED_LOG_OPTION_SELECTED_BUTTON = "Tapped on Log Option"
    private const val TAPPED_LOG_SEARCH_BUTTON = "Tapped on Search Option"
    private const val TAPPED_LOG_DATE_PICKER_BUTTON = "Tapped on Date Picker"
    private const val TAPPED_LOG_MODIFY_SERVING_SIZE_BUTTON = "Tapped Serving Size in Details Page"
    private const val TAPPED_LOG_VIEW_ITEM_DETAILS = "Viewed Item Details"
    private const val TAPPED_LOG_ADD_TO_CART_FROM_LIST_BUTTON = "Tapped Add to cart from List"
    private const val TAPPED_LOG_SUBMIT_LOG_ENTRY_BUTTON = "Tapped on Submit Log Option"
    private const val TAPPED_LOG_EDIT_FOOD_CART_BUTTON = "Tapped Edit in Food Cart"
    private const val TAPPED_LOG_VIEW_FAVORITES = "Viewed Favorites List"
    private const val TAPPED_LOG_VIEW_RECENTS = "Viewed Recents List"
    private const val TAPPED_LOG_VIEW_FREQUENTS = "Viewed Frequent List"
    private const val TAPPED_LOG_VIEW_ALL_WORKOUTS = "Viewed Exercises List"
    private const val TAPPED_LOG_CLEAR_ALL_FROM_CART_BUTTON = "Tapped Remove All item from cart"
    private const val TAPPED_LOG_REMOVE_FROM_CART_BUTTON = "Tapped Remove item from cart"
    private const val TAPPED_LOG_WATER_MANUAL_ENTRY_BUTTON = "Tapped on Water Manual Entry"

    /**
     * Public location values for callers. Inside this object only Home is used, as the fixed
     * location of the home log-option event.
     */
    const val LOG_LIST_LOCATION_FAVORITES = "Favorites"
    const val LOG_LIST_LOCATION_RECENTS = "Recents"
    const val LOG_LIST_LOCATION_FREQUENTLY = "Frequently"
    const val LOG_LIST_LOCATION_ALL = "All"
    const val LOG_LIST_LOCATION_CART = "Cart"
    const val LOG_LIST_LOCATION_SEARCH = "Search"
    const val LOG_LIST_LOCATION_FOOD = "Food"
    const val LOG_LIST_LOCATION_WORKOUT = "Workouts"
    const val LOG_LIST_LOCATION_WATER = "Water"
    const val LOG_LIST_LOCATION_FASTING = "Fasting"
    const val LOCATION_EDIT = "Edit"
    const val LOCATION_DETAILS = "Details"
    const val LOG_LIST_LOCATION_HOME = "Home"
    const val LOG_LIST_LOCATION_SUMMARY = "Summary"

    /**
     * Only this method hard-codes its location (Home). The chosen meal type's type goes under
     * "option", so the event records which log option was picked on the home screen.
     */
    fun trackHomeLogTypeOptionSelected(context: Context, mealType: MealType) {
        val tags = JSONObject().apply {
            put("location", LOG_LIST_LOCATION_HOME)
            put("option", mealType.type)
        }
        TrackingUtils.trackClick(context, TAPPED_LOG_OPTION_SELECTED_BUTTON, tags)
    }

    /**
     * Here the meal type's type is written under "location", not "option", so the event is tagged
     * with the meal-type screen it came from.
     */
    fun trackLogSearchClicked(context: Context, mealType: MealType) {
        val tags = JSONObject().apply {
            put("location", mealType.type)
        }
        TrackingUtils.trackClick(context, TAPPED_LOG_SEARCH_BUTTON, tags)
    }

    fun trackLogDatePickerClicked(context: Context, mealType: MealType) {
        val tags = JSONObject().apply {
            put("location", mealType.type)
        }
        TrackingUtils.trackClick(context, TAPPED_LOG_DATE_PICKER_BUTTON, tags)
    }

    /**
     * Takes the location as a free String rather than a MealType, so callers can pass values such
     * as LOCATION_DETAILS or LOG_LIST_LOCATION_SEARCH.
     */
    fun trackDetailsServingSizePickerClicked(context: Context, location: String) {
        val tags = JSONObject().apply {
            put("location", location)
        }
        TrackingUtils.trackClick(context, TAPPED_LOG_MODIFY_SERVING_SIZE_BUTTON, tags)
    }

    fun trackLogViewDetailsPageClicked(context: Context, location: String) {
        val tags = JSONObject().apply {
            put("location", location)
        }
        TrackingUtils.trackClick(context, TAPPED_LOG_VIEW_ITEM_DETAILS, tags)
    }

    /**
     * Records both where the add happened (location) and what kind of item was added (option), and
     * both are caller-supplied strings.
     */
    fun trackLogAddToCartFromListClicked(context: Context, location: String, type: String) {
        val tags = JSONObject().apply {
            put("location", location)
            put("option", type)
        }
        TrackingUtils.trackClick(context, TAPPED_LOG_ADD_TO_CART_FROM_LIST_BUTTON, tags)
    }

    /**
     * Unlike the other option-tagged events, this one has no "location" tag. mealType is a plain
     * String here, not a MealType.
     */
    fun trackLogSubmitLogClicked(context: Context, mealType: String) {
        val tags = JSONObject().apply {
            put("option", mealType)
        }
        TrackingUtils.trackClick(context, TAPPED_LOG_SUBMIT_LOG_ENTRY_BUTTON, tags)
    }

    /**
     * Reported through trackPage rather than trackClick even though the constant is
     * TAPPED_-prefixed, and the recents and frequents methods below do the same.
     */
    fun trackLogViewedFavoritesPage(context: Context, mealType: MealType) {
        val tags = JSONObject().apply {
            put("location", mealType.type)
        }
        TrackingUtils.trackPage(context, TAPPED_LOG_VIEW_FAVORITES, tags)
    }

    fun trackLogViewedRecentsPage(context: Context, mealType: MealType) {
        val tags = JSONObject().apply {
            put("location", mealType.type)
        }
        TrackingUtils.trackPage(context, TAPPED_LOG_VIEW_RECENTS, tags)
    }

    fun trackLogViewedFrequentsPage(context: Context, mealType: MealType) {
        val tags = JSONObject().apply {
            put("location", mealType.type)
        }
        TrackingUtils.trackPage(context, TAPPED_LOG_VIEW_FREQUENTS, tags)
    }

    /**
     * This method and the ones after it send no tags at all. They call trackClick with only the
     * context and the event name.
     */
    fun trackViewAllWorkoutsClicked(context: Context) {
        TrackingUtils.trackClick(context, TAPPED_LOG_VIEW_ALL_WORKOUTS)
    }

    fun trackCartEditButtonClicked(context: Context) {
        TrackingUtils.trackClick(context, TAPPED_LOG_EDIT_FOOD_CART_BUTTON)
    }

    fun trackCartClearAllButtonClicked(context: Context) {
        TrackingUtils.trackClick(context, TAPPED_LOG_CLEAR_ALL_FROM_CART_BUTTON)
    }

    fun trackCartRemoveItemButtonClicked(context: Context) {
        TrackingUtils.trackClick(context, TAPPED_LOG_REMOVE_FROM_CART_BUTTON)
    }

    fun trackWaterManualEntryButtonClicked(context: Context) {
        TrackingUtils.trackClick(context, TAPPED_LOG_WATER_MANUAL_ENTRY_BUTTON)
    }

    fun trackHomeLogFabButtonClicked(context: Context) {
        TrackingUtils.trackClick(context, TAPPED_LOG_FAB_BUTTON)
    }
}
