/*
 * Converts a server UserProfile into display-ready strings and carries them between Android
 * components as a Parcelable. The companion's build fills missing values with placeholders and
 * derives age from the birth date parsed by getCurrentBirthDate. writeToParcel and the private
 * Parcel constructor must handle the fields in the same order: the first eight as non-null
 * strings, then four nullable strings, then two string lists.
 */
package com.caltabex.hint.user.ui.model

import android.os.Parcel
import android.os.Parcelable
import android.util.Log
import com.caltabex.hint.common.Utils
import com.caltabex.hint.user.server.model.UserProfile
import java.text.SimpleDateFormat
import java.util.Locale

class UserProfileInfo(
    val fullName: String,
    val age: String,
    var gender: String,
    var activityLevel: String,
    var height: String,
    var weight: String,
    val bmi: String,
    val caloriesPerDayGoal: String,
    var dob: String? = null,
    var unitSystem: String? = null,
    var imageUrl: String? = null,
    var dietPreference: String? = null,
    var interests: List<String>? = null,
    var healthConditions: List<String>? = null ) : Parcelable {

    companion object {
        /**
         * Birth dates are expected as month-day-year with dashes, e.g. "03-15-1990", and are read
         * in the device's default time zone.
         */
        private val dateFormat = SimpleDateFormat("MM-dd-yyyy", Locale.getDefault())

        /**
         * Missing text fields become "-", missing numbers become the literal "0f" (or "0" for
         * calories), and non-null numbers keep their toString() text, so 172.5 becomes "172.5";
         * unitSystem is always set to "metric" whatever the profile holds.
         */
        fun build(userProfile: UserProfile) = UserProfileInfo(
            fullName = userProfile.name ?: "-",
            age = Utils.calculateAgeFromBirthDate(getCurrentBirthDate(userProfile.dob)),
            gender = userProfile.gender?.capitalize() ?: "-",
            activityLevel = userProfile.activityLevel?.capitalize() ?: "-",
            height = userProfile.height?.toString() ?: "0f",
            weight = userProfile.weight?.toString() ?: "0f",
            bmi = userProfile.bmi?.toString() ?: "0f",
            caloriesPerDayGoal = userProfile.defaultCalories?.toString() ?: "0",
            dob = userProfile.dob,
            unitSystem = "metric",
            imageUrl = userProfile.profilePicture,
            dietPreference = userProfile.dietPreference,
            interests = userProfile.interests,
            healthConditions = userProfile.healthConditions
        )

        /**
         * Returns epoch milliseconds of the birth date. A null, unparseable or otherwise failing
         * dob falls back to the current time, so the age is computed against now instead of
         * throwing.
         */
        fun getCurrentBirthDate(dob: String?): Long {
            return if(dob == null) {
                System.currentTimeMillis()
            } else {
                try {
                    val date = dateFormat.parse(dob)
                    date?.time ?: System.currentTimeMillis()
                } catch (exception: Exception) {

                    Log.w("Exception", exception.localizedMessage ?: "Exception")

                    System.currentTimeMillis()
                }
            }
        }

        @JvmField val CREATOR = object : Parcelable.Creator<UserProfileInfo> {
            override fun createFromParcel(parcel: Parcel) = UserProfileInfo(parcel)
            override fun newArray(size: Int): Array<UserProfileInfo?> = arrayOfNulls(size)
        }
    }

    /**
     * Reads in exactly the order writeToParcel writes. The !! on the first eight relies on those
     * values having been written non-null, while the optional strings and lists may come back as
     * null.
     */
    private constructor(parcel: Parcel) : this(
        fullName = parcel.readString()!!,
        age = parcel.readString()!!,
        gender = parcel.readString()!!,
        activityLevel = parcel.readString()!!,
        height = parcel.readString()!!,
        weight = parcel.readString()!!,
        bmi = parcel.readString()!!,
        caloriesPerDayGoal = parcel.readString()!!,
        dob = parcel.readString(),
        unitSystem = parcel.readString(),
        imageUrl = parcel.readString(),
        dietPreference = parcel.readString(),
        interests = parcel.createStringArrayList(),
        healthConditions = parcel.createStringArrayList()
    )

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(fullName)
        parcel.writeString(age)
        parcel.writeString(gender)
        parcel.writeString(activityLevel)
        parcel.writeString(height)
        parcel.writeString(weight)
        parcel.writeString(bmi)
        parcel.writeString(caloriesPerDayGoal)
        parcel.writeString(dob)
        parcel.writeString(unitSystem)
        parcel.writeString(imageUrl)
        parcel.writeString(dietPreference)
        parcel.writeStringList(interests)
        parcel.writeStringList(healthConditions)
    }
}
