/*
 * Holds one parcelable list row, and a null rowIndex hides the row's number.
 */
package com.caltabex.hint.log.landing.ui.details.ingredients

import android.os.Parcelable

import kotlinx.android.parcel.Parcelize

@Parcelize
data class FoodDetailsRowInfo(
    val title: String,
    val subTitle: String,
    val rowIndex: Int? = null,
) : Parcelable
