/*
 * One food search hit, holding calories, serving size and unit, image and ids.
 */
package com.caltabex.hint.log.server.model

import com.google.gson.annotations.SerializedName

/**
 * JSON key id fills recipeID; logId is null unless supplied.
 */
class FoodSearchResponseItem(val calories: Double?,
                             val imageURL: String?,
                             val name: String?,
                             @SerializedName("id")
                             val recipeID: Int?,
                             val servingSize: Double?,
                             val servingUnit: String?,
                             val logId: Int? = null
                             )
