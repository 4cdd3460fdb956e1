/*
 * Holds a user's profile details and moves them between Android components through Parcelable.
 * writeToParcel and CREATOR.createFromParcel must walk the fields in the same order. Each nullable
 * Float travels as an int flag followed by the float only when the flag is 1. The from function
 * builds an outgoing profile with bmi, reason, error and defaultCalories left null.
 */
package com.caltabex.hint.user.server.model

import android.os.Parcel
import android.os.Parcelable

/**
 * Most fields are var so callers can fill the profile in place; defaultCalories is the only val.
 */
class UserProfile(
    var name: String?,
    var unitSystem: String?,
    var activityLevel: String?,
    var gender: String?,
    var height: Float?,
    var weight: Float?,
    var dob: String?,
    var bmi: Float?,
    var reason: String? = null,
    var error: String? = null,
    var profilePicture: String? = null,
    var dietPreference: String? = null,
    val defaultCalories: Float? = null,
    var interests: List<String>? = null,
    var healthConditions: List<String>? = null
) : Parcelable {
    /**
     * True only when nine fields are non-null; bmi, reason, error, profilePicture, dietPreference
     * and defaultCalories may stay null. Empty strings or empty lists still count as present.
     */
    fun isComplete(): Boolean {
        return activityLevel != null && dob != null && gender != null && height != null && name != null && unitSystem != null && weight != null && interests != null && healthConditions != null
    }

    /**
     * The write order here is the read order in createFromParcel; adding, removing or moving a
     * field in one place but not the other shifts every later read.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(name)
        out.writeString(unitSystem)
        out.writeString(activityLevel)
        out.writeString(gender)
        // The let block returns Unit, which is non-null, so the elvis branch runs only when the
        // value is null. Example: height null and weight 70 writes 0, then 1 and 70.0.
        height?.let {
            out.writeInt(1)
            out.writeFloat(it)
        } ?: out.writeInt(0)
        weight?.let {
            out.writeInt(1)
            out.writeFloat(it)
        } ?: out.writeInt(0)
        out.writeString(dob)
        bmi?.let {
            out.writeInt(1)
            out.writeFloat(it)
        } ?: out.writeInt(0)

        out.writeString(reason)
        out.writeString(error)
        out.writeString(profilePicture)
        out.writeString(dietPreference)
        defaultCalories?.let {
            out.writeInt(1)
            out.writeFloat(it)
        } ?: out.writeInt(0)
        // A null list is written so that createStringArrayList reads it back as null, keeping
        // absent interests distinct from an empty list.
        out.writeStringList(interests)
        out.writeStringList(healthConditions)
    }

    /**
     * Zero because no field carries a file descriptor.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object {

        const val DIET_PREFERENCE_VEGAN = "vegan"
        const val DIET_PREFERENCE_VEGETARIAN = "vegetarian"
        const val DIET_PREFERENCE_OVO_VEGETARIAN = "ovoVegetarian"
        const val DIET_PREFERENCE_NON_VEGETARIAN = "nonVegetarian"

        /**
         * A profile to send to the server; bmi is left for the server to work out.
         */
        fun from(
            name: String,
            unitSystem: String,
            activityLevel: String,
            gender: String?,
            height: Float,
            weight: Float,
            dob: String?,
            imageUrl: String? = null,
            dietPreference: String? = null,
            interests: List<String>? = null,
            healthConditions: List<String>? = null
        ) = UserProfile(
            name, unitSystem, activityLevel, gender, height, weight, dob, null,
            profilePicture = imageUrl, dietPreference = dietPreference,
            interests = interests, healthConditions = healthConditions
        )

        @JvmField
        val CREATOR: Parcelable.Creator<UserProfile> = object : Parcelable.Creator<UserProfile> {
            override fun createFromParcel(parcel: Parcel): UserProfile {
                // Arguments follow constructor position: for each nullable Float, a 0 flag yields
                // null without reading a float, and any other flag reads the next float.
                return UserProfile(
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),

                    if (parcel.readInt() == 0) null else parcel.readFloat(),
                    if (parcel.readInt() == 0) null else parcel.readFloat(),
                    parcel.readString(),
                    if (parcel.readInt() == 0) null else parcel.readFloat(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    if (parcel.readInt() == 0) null else parcel.readFloat(),
                    parcel.createStringArrayList(),
                    parcel.createStringArrayList()
                )
            }

            override fun newArray(size: Int): Array<UserProfile?> {
                return arrayOfNulls(size)
            }
        }
    }
}
