/*
 * Groups the recipe entries to log under one logged date and one meal type.
 */
package com.caltabex.hint.log.landing.ui.details.model

class FoodLogCartList(val loggedDate: Long, val mealType: String, val recipes: List<FoodLogCartItem>)
