/*
 * Parcelable recipe-suggestion row that also serves as a plan-day item, built either by copying
 * another instance or from a created-recipe response. Its computed details line feeds both list
 * display and content comparison. Diff callbacks treat recipeId as identity and the displayed
 * fields as content. equals reuses the content check and ignores recipeId and logId.
 */
package com.caltabex.hint.log.suggestions.model

import android.os.Parcel
import android.os.Parcelable
import com.caltabex.hint.common.ui.IDiffCompare
import com.caltabex.hint.home.dashboard.ui.plans.day.model.IPlanDayItem
import com.caltabex.hint.home.dashboard.ui.recipes.create.CreateRecipeDataModel
import com.caltabex.hint.log.server.model.MealType
import com.caltabex.hint.log.suggestions.ISuggestionItem
import kotlinx.parcelize.Parcelize

@Parcelize
data class RecipeSuggestionUiModel(
        var title: String,
        var calories: String,
        var imageUrl: String,
        var recipeId: String,
        var servingUnit: String,
        var disableAddOption: Boolean = false,
        var servingSize: Float = 0f,
        var displayInitialDetails: String? = null,
        var logId: Int? = null,
        var originalServingSize: Float = 0f,
        var category: String? = null,
        var listViewImageUrl: String? = null,
        var mealType: MealType? = null
) : ISuggestionItem, IPlanDayItem, Parcelable {

        /**
         * Copies all thirteen properties, so reassigning a var on the copy leaves the source
         * unchanged.
         */
        constructor(item: RecipeSuggestionUiModel) : this(
                title = item.title,
                calories = item.calories,
                imageUrl = item.imageUrl,
                recipeId = item.recipeId,
                servingUnit = item.servingUnit,
                disableAddOption = item.disableAddOption,
                servingSize = item.servingSize,
                displayInitialDetails = item.displayInitialDetails,
                logId = item.logId,
                originalServingSize = item.originalServingSize,
                category = item.category,
                listViewImageUrl = item.listViewImageUrl,
                mealType = item.mealType
        )

        /**
         * Null response fields fall back to "" or 0f, and calories start at "0". Serving size
         * seeds both servingSize and originalServingSize, so a response size of 2 gives 2.0f for
         * each.
         */
        constructor(createRecipeResponse: CreateRecipeDataModel) : this(
                title = createRecipeResponse.name ?: "",
                calories = "0",
                imageUrl = createRecipeResponse.imageURL ?: "",
                recipeId = createRecipeResponse.id?.toString() ?: "",
                servingUnit = createRecipeResponse.servingUnit ?: "",
                servingSize = createRecipeResponse.servingSize?.toFloat() ?: 0f,
                originalServingSize = createRecipeResponse.servingSize?.toFloat() ?: 0f)


        val details: String
                get() {
                        // Float interpolation keeps the decimal, so 2f renders as "2.0".
                        var servingSizeString = if (servingSize > 0) "$servingSize" else ""
                        // Without a serving size, fall back to the initial details text when present
                        if (servingSize <= 0 && !displayInitialDetails.isNullOrEmpty()) {
                                return displayInitialDetails!!
                        }

                        // Only the first character is uppercased: "cup" becomes "Cup".
                        val units = servingUnit.capitalize()

                        // Calories are rounded to whole numbers, and non-numeric text counts as 0.
                        // For example, servingSize 1.5, unit "cup" and calories "210.6" give "1.5
                        // Cup, 211 kcal". With size 0 and no initial details, the result starts
                        // with a space, as in " Cup, 0 kcal".
                        return "$servingSizeString $units, ${"%.0f".format(calories.toFloatOrNull() ?: 0f)} kcal"
                }

        // override to tell whether two items have the same data type and id
        override fun areItemsSame(other: IDiffCompare): Boolean {
                return other is RecipeSuggestionUiModel && other.recipeId == this.recipeId
        }

        // override to tell whether two items have the same data
        override fun areContentsSame(other: IDiffCompare): Boolean {
                // Callers must pass this type; any other IDiffCompare throws ClassCastException
                // here.
                other as RecipeSuggestionUiModel
                // Comparing details covers calories indirectly, since calories has no direct
                // check.
                return this.title == other.title &&
                        this.details == other.details &&
                        this.imageUrl == other.imageUrl &&
                        this.servingUnit == other.servingUnit &&
                        this.servingSize == other.servingSize &&
                        this.disableAddOption == other.disableAddOption &&
                        this.originalServingSize == other.originalServingSize &&
                        this.category == other.category &&
                        this.listViewImageUrl == other.listViewImageUrl &&
                        this.mealType == other.mealType
        }

        override fun equals(other: Any?): Boolean {
                return other is RecipeSuggestionUiModel && areContentsSame(other)
        }

        override fun hashCode(): Int {
                // This hashes a subset of the fields equals compares, so equal instances still
                // produce equal hashes.
                return listOf(title, details, imageUrl, servingUnit, disableAddOption, category, listViewImageUrl, mealType).hashCode()
        }
}
