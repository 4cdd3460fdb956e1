/*
 * Holds one ingredient search suggestion for display and passes it between components as a
 * Parcelable. Identity rests on the id alone: equals, hashCode, areItemsSame and areContentsSame
 * compare only id. So two suggestions with the same id but different names count as equal, and
 * list diffing treats them as unchanged.
 */
package com.caltabex.hint.home.dashboard.ui.recipes.create.ingredients

import android.os.Parcel
import android.os.Parcelable

import com.caltabex.hint.common.ui.IDiffCompare
import com.caltabex.hint.log.suggestions.ISuggestionItem

data class IngredientSuggestionUiModel(
    val id: String,
    val name: String,
    val foodGroup: String
): ISuggestionItem, Parcelable {

    /**
     * Builds a new instance with the same three field values as the given one.
     */
    constructor(item: IngredientSuggestionUiModel) : this(item.id, item.name, item.foodGroup)

    override fun areItemsSame(other: IDiffCompare) = other is IngredientSuggestionUiModel && other.id == id

    override fun areContentsSame(other: IDiffCompare): Boolean {
        other as IngredientSuggestionUiModel
        return id == other.id
    }

    override fun equals(other: Any?): Boolean {
        if (other is IngredientSuggestionUiModel) {
            return areContentsSame(other)
        }
        return false
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun toString(): String {
        return "IngredientSuggestionUiModel(id=$id, name=$name, foodGroup=$foodGroup)"
    }

    class Creator : Parcelable.Creator<IngredientSuggestionUiModel> {
        override fun createFromParcel(parcel: Parcel): IngredientSuggestionUiModel {
            return IngredientSuggestionUiModel(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!
            )
        }

        override fun newArray(size: Int): Array<IngredientSuggestionUiModel?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<IngredientSuggestionUiModel> = Creator()
    }

    /**
     * Writes id, name and foodGroup in the same order that createFromParcel reads them; changing
     * one order without the other would mix up the fields.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(name)
        parcel.writeString(foodGroup)
    }
}
