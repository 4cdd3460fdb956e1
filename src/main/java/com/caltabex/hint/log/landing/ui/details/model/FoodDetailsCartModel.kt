/*
 * Carries a recipe suggestion, an optional selected date and an in-cart flag through a Parcel.
 * Each nullable field is written as a presence int (0 absent, 1 present) followed by its value.
 * Creator reads the fields back in exactly the order writeToParcel writes them, so the two must
 * always change together.
 */
package com.caltabex.hint.log.landing.ui.details.model

import android.os.Parcel
import android.os.Parcelable

import com.caltabex.hint.log.suggestions.model.RecipeSuggestionUiModel
import kotlinx.parcelize.parcelableCreator

class FoodDetailsCartModel(val cartItem: RecipeSuggestionUiModel?, var dateSelected: Long?, var itemAlreadyInCart: Boolean = false): Parcelable {

    class Creator : Parcelable.Creator<FoodDetailsCartModel> {

        /**
         * The reads mirror writeToParcel: the cart item's flag and body, then the date's flag and
         * long, then the in-cart int. Any nonzero int reads as true.
         */
        override fun createFromParcel(p: Parcel): FoodDetailsCartModel = FoodDetailsCartModel(
            if(p.readInt() == 0) null else parcelableCreator<RecipeSuggestionUiModel>().createFromParcel(p),
            if(p.readInt() == 0) null else p.readLong(),
            p.readInt() != 0)

        override fun newArray(size: Int): Array<FoodDetailsCartModel?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<FoodDetailsCartModel> = Creator()
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        if (cartItem === null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            cartItem.writeToParcel(parcel, flags)
        }

        if (dateSelected === null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeLong(dateSelected!!)
        }

        parcel.writeInt(if (itemAlreadyInCart) 1 else 0);
    }
}
