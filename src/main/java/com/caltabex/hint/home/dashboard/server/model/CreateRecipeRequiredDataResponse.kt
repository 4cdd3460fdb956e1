/*
 * Bundles nullable string lists of meal types, cuisines, diets, units, workout and effort types; a
 * null list is distinct from an empty one.
 */
package com.caltabex.hint.home.dashboard.server.model

data class CreateRecipeRequiredDataResponse(
    val mealTypes: List<String>?,
    val cuisines: List<String>?,
    val diets: List<String>?,
    val ingredientUnits: List<String>?,
    val supportedUnits: List<String>?,
    val workoutTypes: List<String>?,
    val effortTypes: List<String>?
)
