/*
 * Holds one recipe entry to log: its ID, serving unit and serving size, all as strings.
 */
package com.caltabex.hint.log.landing.ui.details.model

class FoodLogCartItem(val recipeID: String, val servingUnit: String, val servingSize: String)
