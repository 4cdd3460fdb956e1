/*
 * Featured recipe summary, with a non-null image URL for list views.
 */
package com.caltabex.hint.log.server.model

import com.google.gson.annotations.SerializedName

/**
 * JSON key calories fills totalCalories, kept as a nullable string.
 */
class FeaturedRecipe(val name: String?, val recipeID: Long?, val imageURL: String?, val servingUnit: String?, val imageURLs: List<ImageUrl>?,
                     @SerializedName("calories")
                     val totalCalories: String?
                    ) {

    /**
     * Falls back to an empty string when imageURL is null.
     */
    val listViewImageUrl: String get() {
        return imageURL ?: ""
    }
}
