/*
 * Holds the editable state of a recipe being created, with every field mutable and most nullable,
 * and checks whether enough has been filled in.
 */
package com.caltabex.hint.home.dashboard.ui.recipes.create

import android.util.Log

data class CreateRecipeDataModel (
    var id :Int?,
    var name : String?,
    var servingSize : Double?,
    var servingUnit : String?,
    var imageURL : String?,
    var composition : ArrayList<Ingredient>?,
    var exclusive : Boolean,
    var supportedUnits : List<String>?,
    var description : String?,
    var instructions: ArrayList<Instruction>?,
    var mealTypes: List<String>?
) {
    companion object {
        /**
         * Starts with an empty composition list rather than null and with exclusive set to true,
         * so hasRequiredData is false on a fresh instance.
         */
        fun createEmpty(): CreateRecipeDataModel {
            return CreateRecipeDataModel(
                id = null, name = null, servingSize = null, servingUnit = null,
                imageURL = null, composition= arrayListOf(), exclusive = true, supportedUnits = null,
                description = null, instructions = null, mealTypes = null
            )
        }
    }

    fun hasRequiredData() : Boolean {
        // True only when name is non-empty, servingSize is set and not NaN, servingUnit is
        // non-empty and composition has an entry. For example, a serving size of 0.0 passes, but
        // NaN fails.
        val hasRequiredData = !name.isNullOrEmpty() &&
                (servingSize != null && !servingSize!!.isNaN()) &&
                !servingUnit.isNullOrEmpty() &&
                !composition.isNullOrEmpty()
        Log.i("CreateRecipeDataModel", "hasRequiredData: $hasRequiredData")
        return hasRequiredData
    }
}
