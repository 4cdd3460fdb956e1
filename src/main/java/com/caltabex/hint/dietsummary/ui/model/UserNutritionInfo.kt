/*
 * Flattens a diet summary response into display-ready strings and percentages, and makes the
 * result Parcelable so it can travel in a Bundle or Intent. `build` is the entry point: it turns
 * each listed nutrient into a `NutrientUiInfo` through `getNutrientUiInfo`, and it reads the macro
 * map through the nullable `MacroNutrient` extensions, so missing data becomes "0" rather than
 * null. Parceling relies on a fixed order. The secondary constructors must read fields in exactly
 * the sequence `writeToParcel` writes them, and each list is stored as a count followed by its
 * entries.
 */
package com.caltabex.hint.dietsummary.ui.model

import android.os.Parcel
import android.os.Parcelable
import com.caltabex.hint.dietsummary.server.model.DietSummaryResponse
import com.caltabex.hint.dietsummary.server.model.MacroNutrient
import com.caltabex.hint.dietsummary.server.model.Nutrient
import kotlin.math.roundToInt

class UserNutritionInfo(
    val caloriesGoal: String,
    val caloriesCurrent: String,
    val caloriesPercentage: Float,
    val carbsGoal: String,
    val carbsCurrent: String,
    val proteinGoal: String,
    val proteinCurrent: String,
    val fatGoal: String,
    val fatCurrent: String,
    val saturatedFatGoal: String,
    val saturatedFatCurrent: String,
    val monoUnsaturatedFatGoal: String,
    val monoUnsaturatedFatCurrent: String,
    val polyUnsaturatedFatGoal: String,
    val polyUnsaturatedFatCurrent: String,
    val sugarGoal: String,
    val sugarCurrent: String,
    val fiberGoal: String,
    val fiberCurrent: String,
    val cholesterolGoal: String,
    val cholesterolCurrent: String,
    val sodiumGoal: String,
    val sodiumCurrent: String,
    val vitamins: List<NutrientUiInfo>,
    val minerals: List<NutrientUiInfo>,
    val fattyAcids: List<NutrientUiInfo>
) : Parcelable {
    /**
     * Rebuilds an instance in the same order `writeToParcel` wrote it. The `!!` holds because
     * every String field is non-null, so no null string is ever written. Reordering a single read
     * shifts every later value.
     */
    constructor(parcel: Parcel) : this(
        caloriesGoal = parcel.readString()!!,
        caloriesCurrent = parcel.readString()!!,
        caloriesPercentage = parcel.readFloat(),
        carbsGoal = parcel.readString()!!,
        carbsCurrent = parcel.readString()!!,
        proteinGoal = parcel.readString()!!,
        proteinCurrent = parcel.readString()!!,
        fatGoal = parcel.readString()!!,
        fatCurrent = parcel.readString()!!,
        saturatedFatGoal = parcel.readString()!!,
        saturatedFatCurrent = parcel.readString()!!,
        monoUnsaturatedFatGoal = parcel.readString()!!,
        monoUnsaturatedFatCurrent = parcel.readString()!!,
        polyUnsaturatedFatGoal = parcel.readString()!!,
        polyUnsaturatedFatCurrent = parcel.readString()!!,
        sugarGoal = parcel.readString()!!,
        sugarCurrent = parcel.readString()!!,
        fiberGoal = parcel.readString()!!,
        fiberCurrent = parcel.readString()!!,
        cholesterolGoal = parcel.readString()!!,
        cholesterolCurrent = parcel.readString()!!,
        sodiumGoal = parcel.readString()!!,
        sodiumCurrent = parcel.readString()!!,
        vitamins = mutableListOf<NutrientUiInfo>().also { list ->
            val size = parcel.readInt()
            // The count written just before the entries decides how many `NutrientUiInfo` records
            // are read. A zero count leaves the list empty.
            repeat(size) {
                list.add(NutrientUiInfo.CREATOR.createFromParcel(parcel))
            }
        },
        minerals = mutableListOf<NutrientUiInfo>().also { list ->
            val size = parcel.readInt()
            repeat(size) {
                list.add(NutrientUiInfo.CREATOR.createFromParcel(parcel))
            }
        },
        fattyAcids = mutableListOf<NutrientUiInfo>().also { list ->
            val size = parcel.readInt()
            repeat(size) {
                list.add(NutrientUiInfo.CREATOR.createFromParcel(parcel))
            }
        }
    )

    /**
     * Field order here is the wire format, so any change must be matched in the parcel
     * constructor.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(caloriesGoal)
        parcel.writeString(caloriesCurrent)
        parcel.writeFloat(caloriesPercentage)
        parcel.writeString(carbsGoal)
        parcel.writeString(carbsCurrent)
        parcel.writeString(proteinGoal)
        parcel.writeString(proteinCurrent)
        parcel.writeString(fatGoal)
        parcel.writeString(fatCurrent)
        parcel.writeString(saturatedFatGoal)
        parcel.writeString(saturatedFatCurrent)
        parcel.writeString(monoUnsaturatedFatGoal)
        parcel.writeString(monoUnsaturatedFatCurrent)
        parcel.writeString(polyUnsaturatedFatGoal)
        parcel.writeString(polyUnsaturatedFatCurrent)
        parcel.writeString(sugarGoal)
        parcel.writeString(sugarCurrent)
        parcel.writeString(fiberGoal)
        parcel.writeString(fiberCurrent)
        parcel.writeString(cholesterolGoal)
        parcel.writeString(cholesterolCurrent)
        parcel.writeString(sodiumGoal)
        parcel.writeString(sodiumCurrent)

        // The size goes ahead of the entries so the reader knows where one list ends and the next
        // begins.
        parcel.writeInt(vitamins.size)
        vitamins.forEach { it.writeToParcel(parcel, flags) }

        parcel.writeInt(minerals.size)
        minerals.forEach { it.writeToParcel(parcel, flags) }

        parcel.writeInt(fattyAcids.size)
        fattyAcids.forEach { it.writeToParcel(parcel, flags) }
    }

    /**
     * Returns 0 because no field holds a file descriptor.
     */
    override fun describeContents(): Int = 0

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<UserNutritionInfo> =
            object : Parcelable.Creator<UserNutritionInfo> {
                override fun createFromParcel(parcel: Parcel): UserNutritionInfo {
                    return UserNutritionInfo(parcel)
                }

                override fun newArray(size: Int): Array<UserNutritionInfo?> {
                    return arrayOfNulls(size)
                }
            }

        /**
         * A null vitamins, minerals or fattyAcids list becomes an empty list. Null entries, and
         * entries that `getNutrientUiInfo` rejects, are dropped, so the UI lists can be shorter
         * than the response lists.
         */
        fun build(dietSummaryResponse: DietSummaryResponse): UserNutritionInfo {
            val vitamins = dietSummaryResponse.vitamins?.mapNotNull { nutrient ->
                nutrient?.let { getNutrientUiInfo(it) }
            } ?: emptyList()

            val minerals = dietSummaryResponse.minerals?.mapNotNull { nutrient ->
                nutrient?.let { getNutrientUiInfo(it) }
            } ?: emptyList()

            val fattyAcids = dietSummaryResponse.fattyAcids?.mapNotNull { nutrient ->
                nutrient?.let { getNutrientUiInfo(it) }
            } ?: emptyList()

            // Macros are looked up by fixed string keys. A null map or an absent key passes null
            // to the extensions below, which yield "0" strings and a 0 percentage.
            val macros = dietSummaryResponse.macroNutrients
            return UserNutritionInfo(
                caloriesGoal = macros?.get("calories").getGoal(),
                caloriesCurrent = macros?.get("calories").getCurrent(),
                caloriesPercentage = macros?.get("calories").getPercentage(),
                carbsGoal = macros?.get("carbohydrates").getGoal(),
                carbsCurrent = macros?.get("carbohydrates").getCurrent(),
                proteinGoal = macros?.get("protein").getGoal(),
                proteinCurrent = macros?.get("protein").getCurrent(),
                fatGoal = macros?.get("fat").getGoal(),
                fatCurrent = macros?.get("fat").getCurrent(),
                saturatedFatGoal = macros?.get("saturatedFat").getGoal(),
                saturatedFatCurrent = macros?.get("saturatedFat").getCurrent(),
                monoUnsaturatedFatGoal = macros?.get("monoUnsaturatedFat").getGoal(),
                monoUnsaturatedFatCurrent = macros?.get("monoUnsaturatedFat").getCurrent(),
                polyUnsaturatedFatGoal = macros?.get("polyUnsaturatedFat").getGoal(),
                polyUnsaturatedFatCurrent = macros?.get("polyUnsaturatedFat").getCurrent(),
                sugarGoal = macros?.get("sugar").getGoal(),
                sugarCurrent = macros?.get("sugar").getCurrent(),
                fiberGoal = macros?.get("fiber").getGoal(),
                fiberCurrent = macros?.get("fiber").getCurrent(),
                cholesterolGoal = macros?.get("cholesterol").getGoal(),
                cholesterolCurrent = macros?.get("cholesterol").getCurrent(),
                sodiumGoal = macros?.get("sodium").getGoal(),
                sodiumCurrent = macros?.get("sodium").getCurrent(),
                vitamins = vitamins,
                minerals = minerals,
                fattyAcids = fattyAcids
            )
        }

        /**
         * Returns null when the name is missing, which drops the entry from `build`'s list. With
         * current 45, goal 90 and unit "mg", the text reads "45.0/90.0 mg" and the percentage is
         * 45*100/90 = 50. A null unit leaves a trailing space, which `trimEnd` removes.
         * Percentages are rounded to whole numbers, so 1 of 3 gives 33.
         */
        private fun getNutrientUiInfo(nutrient: Nutrient): NutrientUiInfo? {
            val name = nutrient.name ?: return null
            return NutrientUiInfo(
                name = name,
                currentGoal = "${nutrient.current ?: 0}/${nutrient.goal ?: 0} ${nutrient.unit ?: ""}".trimEnd(),
                // 0/0 yields NaN and x/0 yields infinity, which roundToInt cannot handle
                percentageValue = ((nutrient.current ?: 0f) * 100 / (nutrient.goal ?: 0f))
                    .let { if (it.isNaN() || it.isInfinite()) 0f else it.roundToInt().toFloat() }
            )
        }

        /**
         * A null macro or null goal gives "0". Otherwise the float's own `toString` is used, so a
         * goal of 2000 displays as "2000.0".
         */
        private fun MacroNutrient?.getGoal(): String = this?.goal?.toString() ?: "0"
        private fun MacroNutrient?.getCurrent(): String = this?.current?.toString() ?: "0"
        /**
         * Not rounded, unlike nutrient percentages. Current 1500 with goal 2000 gives 75. A
         * missing goal divides by 1, so current 50 yields 5000, and a missing macro yields 0.
         */
        private fun MacroNutrient?.getPercentage(): Float =
            ((this?.current ?: 0f) * 100 / (this?.goal ?: 1f))
    }

    /**
     * Holds one nutrient row: its name, a combined "current/goal unit" label and a whole-number
     * percentage.
     */
    class NutrientUiInfo(
        val name: String,
        val currentGoal: String,
        val percentageValue: Float
    ) : Parcelable {
        /**
         * Reads in the same order as `writeToParcel` below: name, label, percentage.
         */
        constructor(parcel: Parcel) : this(
            name = parcel.readString()!!,
            currentGoal = parcel.readString()!!,
            percentageValue = parcel.readFloat()
        )

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(name)
            parcel.writeString(currentGoal)
            parcel.writeFloat(percentageValue)
        }

        override fun describeContents(): Int = 0

        /**
         * Naming the companion `CREATOR` makes Kotlin emit a static `CREATOR` field, which
         * satisfies Parcelable. The outer parcel constructor calls it directly to read each list
         * entry.
         */
        companion object CREATOR : Parcelable.Creator<NutrientUiInfo> {
            override fun createFromParcel(parcel: Parcel): NutrientUiInfo {
                return NutrientUiInfo(parcel)
            }

            override fun newArray(size: Int): Array<NutrientUiInfo?> {
                return arrayOfNulls(size)
            }
        }
    }
}
