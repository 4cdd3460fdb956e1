/*
 * Limits the Material date picker to days no later than the user's current local day, and lets
 * this validator be parceled along with the picker's constraints.
 */
package com.caltabex.hint.log.landing.ui

import android.os.Parcel
import android.os.Parcelable
import com.google.android.material.datepicker.CalendarConstraints
import java.util.Calendar
import java.util.TimeZone

/**
 * Lets the date picker offer only dates up to the user's current local day, so no entry can be logged for
 * the future.
 */
class FoodLogEntryDateValidator : CalendarConstraints.DateValidator, Parcelable {
    /**
     * Puts today's local year, month and day on a cleared UTC calendar, giving UTC midnight of
     * that date; for example local 23:30 on the 5th gives the 5th at 00:00 UTC, so every day up to
     * and including the 5th is valid.
     */
    override fun isValid(date: Long): Boolean {
        val local = Calendar.getInstance()
        val todayUtc = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        todayUtc.clear()
        todayUtc.set(local.get(Calendar.YEAR), local.get(Calendar.MONTH), local.get(Calendar.DAY_OF_MONTH))
        return date <= todayUtc.timeInMillis
    }

    override fun describeContents(): Int = 0

    /**
     * Writes one int that createFromParcel reads and discards, which keeps both sides of the
     * parcel in step.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(1)
    }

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
