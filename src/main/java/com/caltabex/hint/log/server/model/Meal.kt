/*
 * Meal with its recipes, image and calories as text; data class equality.
 */
package com.caltabex.hint.log.server.model

data class Meal(val mealID: Long?, val name:String?, val recipes: List<Recipe>?, val smallImageURL: String?, val
    totalCalories: String?)
