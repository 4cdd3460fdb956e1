/*
 * Read-only model of one food's full details, covering ingredients, steps, diets, tags and
 * nutrition, with every field nullable.
 */
package com.caltabex.hint.log.server.model

/**
 * nutritionInfoByUnit maps a unit string to its NutritionInfo; supportedUnits separately lists
 * unit strings.
 */
class FoodDetailedInfo(
    val calories: Double?,
    val composition: List<Composition>?,
    val cuisines: List<Any>?,
    val diets: List<String>?,
    val exclusive: Boolean?,
    val id: Int?,
    val description: String?,
    val favorite: Boolean?,
    val imageURL: String?,
    val instructions: List<Instruction>?,
    val mealTypes: List<String>?,
    val name: String?,
    val nutritionInfo: NutritionInfo?,
    val nutritionInfoByUnit: Map<String, NutritionInfo>?,
    val servingSize: Double?,
    val servingUnit: String?,
    val servings: Int?,
    val supportedUnits: List<String>?,
    val tags: List<String>?
)
