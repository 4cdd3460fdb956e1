package com.caltabex.hint.log.landing.ui

import android.os.Parcel
import android.os.Parcelable
import com.google.android.material.datepicker.CalendarConstraints

/**
 * Lets the date picker offer only dates up to the current moment, so no entry can be logged for
 * the future.
 */
class FoodLogEntryDateValidator : CalendarConstraints.DateValidator, Parcelable {
    override fun isValid(date: Long): Boolean {
        return date <= System.currentTimeMillis()
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(1)
    }

    /**
     * createFromParcel must read back the single int that writeToParcel writes, keeping the parcel
     * in step.
     */
    companion object CREATOR : Parcelable.Creator<FoodLogEntryDateValidator> {
        override fun createFromParcel(parcel: Parcel): FoodLogEntryDateValidator {
            parcel.readInt()
            return FoodLogEntryDateValidator()
        }

        override fun newArray(size: Int): Array<FoodLogEntryDateValidator?> {
            return arrayOfNulls(size)
        }
    }
}
