/*
 * Holds current-and-goal Data for each tracked nutrient; Gson maps the JSON key carbs onto
 * carbohydrates.
 */
package com.caltabex.hint.home.dashboard.server.model

import com.google.gson.annotations.SerializedName

data class Progress(
    val calories: Data?,
    @SerializedName("carbs")
    val carbohydrates: Data?,
    val fat: Data?,
    val water: Data?,
    val workout: Data?,
    val protein: Data?
)
