/*
 * Holds a food's details for one serving unit as parcelable fields: nutrient amounts and
 * percentages kept as strings, the supported units, and the ingredient and instruction rows.
 * FoodDetailsIngredientsFragment passes ingredients straight to FoodDetailsInfoAdapter, which
 * keeps that same list rather than a copy.
 */
package com.caltabex.hint.log.landing.ui.details.model

import android.os.Parcelable

import com.caltabex.hint.log.landing.ui.details.ingredients.FoodDetailsRowInfo

import kotlinx.android.parcel.Parcelize

@Parcelize
class FoodDetailsByUnit(
    val title: String,
    val description: String,
    val carbsPercentage: String,
    val proteinPercentage: String,
    val fatPercentage: String,
    val carbs: String,
    val protein: String,
    val fat: String,
    val totalCalories: String,
    val id: String,
    val favorite: Boolean,
    val servingSize: String?,
    val servingUnit: String,
    val supportedUnits: List<String>,
    val saturatedFat: String,
    val unsaturatedFat: String,
    val monounsaturatedFat: String,
    val cholesterol: String,
    val sugar: String,
    val fiber: String,
    val sodium: String?,
    val ingredients: ArrayList<FoodDetailsRowInfo>,
    val instructions: ArrayList<FoodDetailsRowInfo>,
    val loggedDateString: String? = null,
    val mealTypeString: String? = null,
    val totalQuantity: Float = 1.0f,
): Parcelable
