/*
 * Groups nullable lists of logged meals and recipes.
 */
package com.caltabex.hint.log.server.model

class FoodLog(val meals: List<Meal>?, val recipes: List<Recipe>?)
