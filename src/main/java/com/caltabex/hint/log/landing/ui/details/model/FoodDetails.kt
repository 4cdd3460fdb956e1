/*
 * Turns three kinds of server model into a FoodDetails, a parcelable map from a unit name to the
 * display-ready FoodDetailsByUnit for that unit. Each factory in the companion reads nullable
 * nutrition fields and formats amounts as one-decimal strings, using "0.0" when a value is
 * missing. Calorie shares become percentage text through convertPercentageToString. The two build
 * overloads fill at most one entry, under the key "default", with blank identity fields and empty
 * lists. buildFoodInfoModel makes one entry per unit and also renders the HTML description,
 * ingredient rows and numbered instruction rows.
 */
package com.caltabex.hint.log.landing.ui.details.model

import android.os.Build
import android.os.Parcelable
import android.text.Html

import com.caltabex.hint.R
import com.caltabex.hint.common.Hint
import com.caltabex.hint.log.landing.ui.details.ingredients.FoodDetailsRowInfo
import com.caltabex.hint.log.server.model.FoodDetailedInfo
import com.caltabex.hint.log.server.model.FoodLoggedResponse
import com.caltabex.hint.log.server.model.NutritionInfo

import kotlinx.parcelize.Parcelize

/**
 * Parcelize writes the primary-constructor map into the Parcel, so every FoodDetailsByUnit put
 * into it must be something a Parcel can carry.
 */
@Parcelize
class FoodDetails(val foodDetailsByUnit: Map<String, FoodDetailsByUnit>) : Parcelable {

    /**
     * The factories keep no shared state and each returns a fresh HashMap. The argument order of
     * every FoodDetailsByUnit call must match that class's constructor, because most arguments are
     * positional.
     */
    companion object {

        // Share of the total calories as a percentage with one decimal, "$--%" when a value is missing
        private fun convertPercentageToString(cals: Double?, basicInfo: Double?): String {
            // The quotient is turned into text and parsed back before formatting, so the formatted
            // value is the same Double. For example, 45 of 180 calories gives 25.0, which prints
            // as "25.0%".
            // A zero total gives a 0 share rather than NaN or Infinity; the pie chart parses this text.
            val res = if (cals != null && basicInfo != null) (if (basicInfo != 0.0) cals / basicInfo * 100 else 0.0).toString() else null
            // In Kotlin, "$--%" is plain text: a dollar sign that is not followed by an identifier
            // or a brace does not start a template.
            return res?.let {
                String.format("%.1f", it.toDouble()) + "%"
            } ?: "$--%"
        }

        /**
         * Builds details from nutrition data alone, for example for a meal summary that has no
         * single food behind it. A null nutritionInfo still yields one entry, with "$--%" for
         * every share and "0.0" for every amount. The quantity falls back to 1 when size is
         * missing.
         */
        fun build(
            nutritionInfo: NutritionInfo?,
            mealTypeString: String?
        ): FoodDetails {

            return FoodDetails(
                hashMapOf<String, FoodDetailsByUnit>().apply {
                    // All three shares divide by the same totalCalories. With 180 total and 90
                    // from carbs, carbs reads "50.0%"; the three strings need not add up to 100.
                    val totalCaloriesCarbsString = convertPercentageToString(
                        nutritionInfo?.totalCaloriesFromCarbs,
                        nutritionInfo?.totalCalories
                    )

                    val totalCaloriesProteinString = convertPercentageToString(
                        nutritionInfo?.totalCaloriesFromProtein,
                        nutritionInfo?.totalCalories
                    )

                    val totalCaloriesFatString = convertPercentageToString(
                        nutritionInfo?.totalCaloriesFromFat,
                        nutritionInfo?.totalCalories
                    )

                    // Only one entry exists because a bare NutritionInfo carries no list of units.
                    // The empty name and id, the "--" serving and unit, false for favorite and the
                    // empty lists mark that no particular food is behind it.
                    put(
                        "default",
                        FoodDetailsByUnit(
                            "",
                            "--",
                            totalCaloriesCarbsString,
                            totalCaloriesProteinString,
                            totalCaloriesFatString,
                            String.format(
                                "%.1f",
                                nutritionInfo?.carbohydrates ?: 0f
                            ),
                            String.format(
                                "%.1f",
                                nutritionInfo?.protein ?: 0f
                            ),
                            String.format(
                                "%.1f",
                                nutritionInfo?.fat ?: 0f
                            ),
                            String.format(
                                "%.1f",
                                nutritionInfo?.totalCalories ?: 0f
                            ),
                            "",
                            false,
                            "--",
                            "--",
                            mutableListOf<String>(),
                            String.format(
                                "%.1f",
                                nutritionInfo?.tsfa ?: 0f
                            ),
                            String.format(
                                "%.1f",
                                nutritionInfo?.tpufa ?: 0f
                            ),
                            String.format(
                                "%.1f",
                                nutritionInfo?.tmufa ?: 0f
                            ),
                            String.format(
                                "%.1f",
                                nutritionInfo?.cholesterol ?: 0f
                            ),
                            String.format(
                                "%.1f",
                                nutritionInfo?.sugar ?: 0f
                            ),
                            String.format(
                                "%.1f",
                                nutritionInfo?.totalFiber ?: 0f
                            ),
                            String.format(
                                "%.1f",
                                nutritionInfo?.sodium ?: 0f
                            ),
                            arrayListOf<FoodDetailsRowInfo>(),
                            arrayListOf<FoodDetailsRowInfo>(),
                            "",
                            mealTypeString,
                            nutritionInfo?.size?.toFloat() ?: 1f
                        )
                    )
                }
            )
        }

        /**
         * Makes one FoodDetailsByUnit per key of nutritionInfoByUnit, each using that unit's
         * nutrition values alongside the food's shared name, description and lists. A null
         * foodDetailedInfo, a null map or a map whose values are all null gives a FoodDetails with
         * an empty map, not a "default" entry.
         */
        fun buildFoodInfoModel(foodDetailedInfo: FoodDetailedInfo?): FoodDetails {

            return FoodDetails(
                hashMapOf<String, FoodDetailsByUnit>().apply {
                    // Keys that map to null are skipped, so the result can hold fewer units than
                    // the server map.
                    foodDetailedInfo?.nutritionInfoByUnit?.let { stringIngredientNutritionInfoMap ->
                        stringIngredientNutritionInfoMap.keys.forEach { unitString ->
                            stringIngredientNutritionInfoMap[unitString]?.let { nutritionInfo ->

                                val description = foodDetailedInfo.description
                                // The description, ingredients and instructions depend only on
                                // foodDetailedInfo, yet they are rebuilt inside the unit loop, so
                                // each entry holds its own list instances.
                                val htmlDescription = if (description == null || description.isEmpty()) {
                                    ""
                                }
                                else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    // On API 24 and later, the mode-taking overload is used;
                                    // FROM_HTML_MODE_LEGACY keeps the older rendering, which puts
                                    // blank lines between block elements.
                                    Html.fromHtml(description, Html.FROM_HTML_MODE_LEGACY)
                                }
                                else {
                                    // Before API 24, only the single-argument overload exists; it
                                    // renders the same way as the legacy mode.
                                    Html.fromHtml(description)
                                }

                                // Null entries and entries whose ingredient has no name are
                                // dropped. For a kept row, the second text comes from the
                                // lbl_nutrition string resource, filled with the quantity (or
                                // "--") and the unit (or ""). This needs the application context
                                // that Hint holds.
                                val ingredients = arrayListOf<FoodDetailsRowInfo>().apply {
                                    foodDetailedInfo.composition
                                        ?.filterNotNull()
                                        ?.forEach Forentry@{ ingredientInfo ->
                                            val name = ingredientInfo.ingredient?.name ?: return@Forentry
                                            add(
                                                FoodDetailsRowInfo(
                                                    name,
                                                    Hint.applicationContext.getString(
                                                        R.string.lbl_nutrition,
                                                        ingredientInfo.quantity?.toString() ?: "--",
                                                        ingredientInfo.unit ?: ""
                                                    )
                                                )
                                            )
                                        }
                                }

                                // Instruction entries that are null or have no title are dropped.
                                // A kept entry's description is rendered from HTML to plain text,
                                // or shown as "--" when absent.
                                val instructions = arrayListOf<FoodDetailsRowInfo>().apply {
                                    foodDetailedInfo.instructions
                                        ?.filterNotNull()
                                        ?.forEach Forentry@{ instructionInfo ->
                                            val title = instructionInfo.title ?: return@Forentry
                                            val instructionDescription = instructionInfo.description
                                            // size is read before add, so the third argument is a
                                            // 1-based step number that counts only kept entries.
                                            // If the second of three instructions has no title,
                                            // the two kept rows get 1 and 2.
                                            add(
                                                FoodDetailsRowInfo(
                                                    title,
                                                    if (instructionDescription != null) Html.fromHtml(instructionDescription).toString() else "--",
                                                    size + 1
                                                )
                                            )
                                        }
                                }

                                // Entries are keyed by the server's unit string, so the keys match
                                // what the server used. A null or empty description ends up as an
                                // empty string, and a rendered description has surrounding
                                // whitespace trimmed. Null items in supportedUnits are dropped.
                                // The logged-date and meal-type parameters are left at their
                                // defaults here, and totalQuantity falls back to 1 when the unit
                                // has no size.
                                put(
                                    unitString,
                                    FoodDetailsByUnit(
                                        foodDetailedInfo.name ?: "",
                                        htmlDescription?.toString()?.trim()?.toString() ?: "--",
                                        convertPercentageToString(nutritionInfo.totalCaloriesFromCarbs,nutritionInfo.totalCalories),
                                        convertPercentageToString(nutritionInfo.totalCaloriesFromProtein,nutritionInfo.totalCalories),
                                        convertPercentageToString(nutritionInfo.totalCaloriesFromFat,nutritionInfo.totalCalories),
                                        String.format("%.1f", nutritionInfo.carbohydrates ?: 0f),
                                        String.format("%.1f", nutritionInfo.protein ?: 0f),
                                        String.format("%.1f", nutritionInfo.fat ?: 0f),
                                        String.format("%.1f", nutritionInfo.totalCalories ?: 0f),
                                        foodDetailedInfo.id?.toString() ?: "",
                                        foodDetailedInfo.favorite ?: false,
                                        foodDetailedInfo.servingSize?.toString() ?: "--",
                                        unitString ?: "--",
                                        foodDetailedInfo.supportedUnits?.filterNotNull() ?: mutableListOf(),
                                        String.format(
                                            "%.1f",
                                            nutritionInfo.tsfa ?: 0f
                                        ),
                                        String.format(
                                            "%.1f",
                                            nutritionInfo.tpufa ?: 0f
                                        ),
                                        String.format(
                                            "%.1f",
                                            nutritionInfo.tmufa ?: 0f
                                        ),
                                        String.format(
                                            "%.1f",
                                            nutritionInfo.cholesterol ?: 0f
                                        ),
                                        String.format(
                                            "%.1f",
                                            nutritionInfo.sugar ?: 0f
                                        ),
                                        String.format(
                                            "%.1f",
                                            nutritionInfo.totalFiber ?: 0f
                                        ),
                                        String.format(
                                            "%.1f",
                                            nutritionInfo.sodium ?: 0f
                                        ),
                                        ingredients,
                                        instructions,
                                        totalQuantity = nutritionInfo.size?.toFloat() ?: 1f
                                    )
                                )
                            }
                        }
                    }
                }
            )
        }

        /**
         * Builds details for a food that has already been logged, carrying its logged date and
         * meal type. A null response gives an empty map with no "default" entry, so callers
         * reading "default" must handle its absence.
         */
        fun build(
            foodLoggedResponse: FoodLoggedResponse?
        ): FoodDetails {

            return FoodDetails(
                hashMapOf<String, FoodDetailsByUnit>().apply {
                    // The null check comes first; when it passes, every nutrition read below still
                    // goes through nutritionInfo?, so a response without nutrition data gives
                    // "$--%" shares and "0.0" amounts.
                    if (foodLoggedResponse != null) {
                        // The three shares are computed the same way as in the nutrition-only
                        // build, dividing by the response's totalCalories.
                        val totalCaloriesCarbsString = convertPercentageToString(
                            foodLoggedResponse.nutritionInfo?.totalCaloriesFromCarbs,
                            foodLoggedResponse.nutritionInfo?.totalCalories
                        )

                        val totalCaloriesProteinString = convertPercentageToString(
                            foodLoggedResponse.nutritionInfo?.totalCaloriesFromProtein,
                            foodLoggedResponse.nutritionInfo?.totalCalories
                        )

                        val totalCaloriesFatString = convertPercentageToString(
                            foodLoggedResponse.nutritionInfo?.totalCaloriesFromFat,
                            foodLoggedResponse.nutritionInfo?.totalCalories
                        )

                        // The response gives nutrition, date and meal type but no food identity,
                        // so the name, id, serving and unit stay blank or "--". Favorite is false
                        // and the ingredient and instruction lists are empty, as in the
                        // nutrition-only build.
                        put(
                            "default",
                            FoodDetailsByUnit(
                                "",
                                "--",
                                totalCaloriesCarbsString,
                                totalCaloriesProteinString,
                                totalCaloriesFatString,
                                String.format(
                                    "%.1f",
                                    foodLoggedResponse.nutritionInfo?.carbohydrates ?: 0f
                                ),
                                String.format(
                                    "%.1f",
                                    foodLoggedResponse.nutritionInfo?.protein ?: 0f
                                ),
                                String.format(
                                    "%.1f",
                                    foodLoggedResponse.nutritionInfo?.fat ?: 0f
                                ),
                                String.format(
                                    "%.1f",
                                    foodLoggedResponse.nutritionInfo?.totalCalories ?: 0f
                                ),
                                "",
                                false,
                                "--",
                                "--",
                                mutableListOf<String>(),
                                String.format(
                                    "%.1f",
                                    foodLoggedResponse.nutritionInfo?.tsfa ?: 0f
                                ),
                                String.format(
                                    "%.1f",
                                    foodLoggedResponse.nutritionInfo?.tpufa ?: 0f
                                ),
                                String.format(
                                    "%.1f",
                                    foodLoggedResponse.nutritionInfo?.tmufa ?: 0f
                                ),
                                String.format(
                                    "%.1f",
                                    foodLoggedResponse.nutritionInfo?.cholesterol ?: 0f
                                ),
                                String.format(
                                    "%.1f",
                                    foodLoggedResponse.nutritionInfo?.sugar ?: 0f
                                ),
                                String.format(
                                    "%.1f",
                                    foodLoggedResponse.nutritionInfo?.totalFiber ?: 0f
                                ),
                                String.format(
                                    "%.1f",
                                    foodLoggedResponse.nutritionInfo?.sodium ?: 0f
                                ),
                                arrayListOf<FoodDetailsRowInfo>(),
                                arrayListOf<FoodDetailsRowInfo>(),
                                foodLoggedResponse.loggedDateString,
                                foodLoggedResponse.mealType,
                                foodLoggedResponse.nutritionInfo?.size?.toFloat() ?: 1f
                            )
                        )
                    }
                }
            )
        }
    }
}
