/*
 * One logged recipe entry with date, meal type, serving and calories.
 */
package com.caltabex.hint.log.server.model

import com.google.gson.annotations.SerializedName

/**
 * JSON keys imageURL and calories fill smallImageURL and totalCalories; servingSize and calories
 * are Float here.
 */
class Recipe(val date: Long?, val mealType: String?, val name: String?, val servingSize: Float?, val recipeID: Long?,
    @SerializedName("imageURL")
    val smallImageURL: String?,
             @SerializedName("calories")
             val totalCalories: Float?, val servingUnit: String?, val logId: Int?)
