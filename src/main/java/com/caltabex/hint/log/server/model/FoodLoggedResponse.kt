/*
 * Result of logging food: meal type, nutrition and the date as text.
 */
package com.caltabex.hint.log.server.model

import com.google.gson.annotations.SerializedName

/**
 * JSON key loggedDate fills loggedDateString, left unparsed.
 */
class FoodLoggedResponse(
    @SerializedName("loggedDate")
    val loggedDateString: String?,
    val mealType: String?,
    val nutritionInfo: NutritionInfo?
)
