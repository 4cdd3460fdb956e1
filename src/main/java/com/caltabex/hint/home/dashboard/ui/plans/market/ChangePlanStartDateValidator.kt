package com.caltabex.hint.home.dashboard.ui.plans.market

import android.os.Parcel
import android.os.Parcelable
import com.google.android.material.datepicker.CalendarConstraints
import java.util.TimeZone

/**
 * Lets a plan start today or on an earlier day, never in the future. Dates come from the picker as
 * UTC midnights, so "now" is shifted by the same local offset the caller uses.
 */
class ChangePlanStartDateValidator : CalendarConstraints.DateValidator, Parcelable {
    override fun isValid(date: Long): Boolean {
        val now = System.currentTimeMillis()
        val offset = TimeZone.getDefault().getOffset(now)
        return date <= now + offset
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(1)
    }

    companion object CREATOR : Parcelable.Creator<ChangePlanStartDateValidator> {
        override fun createFromParcel(parcel: Parcel): ChangePlanStartDateValidator {
            parcel.readInt()
            return ChangePlanStartDateValidator()
        }

        override fun newArray(size: Int): Array<ChangePlanStartDateValidator?> {
            return arrayOfNulls(size)
        }
    }
}
