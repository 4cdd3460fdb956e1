/*
 * Holds a user's calorie-intake, activity and water targets and their carbs, protein and fat split
 * for the goals screen, along with a flag per goal saying whether it may be edited. build fills it
 * from the server's UserGoals, and toServerModel turns the current values back into an update
 * request. Missing targets are shown as "--". Macros are kept as whole percentages of the
 * calorie-intake target. The instance travels between Android components as a Parcelable, so
 * writeToParcel and Creator must keep the same field order.
 */
package com.caltabex.hint.user.ui.goals

import android.os.Parcel
import android.os.Parcelable
import com.caltabex.hint.common.Utils
import com.caltabex.hint.user.server.model.GoalUpdated
import com.caltabex.hint.user.server.model.MacroDistribution
import com.caltabex.hint.user.server.model.UserGoals
import com.caltabex.hint.user.server.model.UserGoalsUpdated
import kotlin.math.roundToInt

class UserGoalsInfo(
    var userIntakeGoals: String,
    var userBurnGoals: String,
    var waterGoal: String,
    var carbsGoal: Int,
    var proteinGoal: Int,
    var fatGoal: Int,
    var userIntakeGoalsEditable: Boolean,
    var userBurnGoalsEditable: Boolean,
    var waterGoalEditable: Boolean,
    val carbsGoaEditable: Boolean,
    val proteinGoalEditable: Boolean,
    val fatGoalEditable: Boolean
) : Parcelable {

    /**
     * Booleans are written as 1 or 0 ints. The write order here is the exact order
     * createFromParcel reads back, so adding or moving a field means changing both.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(userIntakeGoals)
        parcel.writeString(userBurnGoals)
        parcel.writeString(waterGoal)
        parcel.writeInt(carbsGoal)
        parcel.writeInt(proteinGoal)
        parcel.writeInt(fatGoal)
        parcel.writeInt(if (userIntakeGoalsEditable) 1 else 0)
        parcel.writeInt(if (userBurnGoalsEditable) 1 else 0)
        parcel.writeInt(if (waterGoalEditable) 1 else 0)
        parcel.writeInt(if (carbsGoaEditable) 1 else 0)
        parcel.writeInt(if (proteinGoalEditable) 1 else 0)
        parcel.writeInt(if (fatGoalEditable) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    class Creator : Parcelable.Creator<UserGoalsInfo> {
        override fun createFromParcel(parcel: Parcel): UserGoalsInfo {
            // Reads in the same order writeToParcel wrote, and any nonzero int becomes true. The
            // !! holds because the three strings are non-null properties and so are never written
            // as null.
            return UserGoalsInfo(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readInt(),
                parcel.readInt(),
                parcel.readInt(),
                parcel.readInt() != 0,
                parcel.readInt() != 0,
                parcel.readInt() != 0,
                parcel.readInt() != 0,
                parcel.readInt() != 0,
                parcel.readInt() != 0
            )
        }

        override fun newArray(size: Int): Array<UserGoalsInfo?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<UserGoalsInfo> = Creator()

        /**
         * Every lookup is null-safe, so a missing level anywhere gives 0 for a macro, "--" for a
         * target and false for a flag. For example, carbs 500 and protein 400 against a
         * calorieIntake of 2000 give 25 and 20, leaving fat at 55.
         */
        fun build(userGoals: UserGoals): UserGoalsInfo {
            val carbsGoal = computeGoalsFromValue(
                userGoals.default?.children?.macroNutrients?.goals?.get("carbs")?.value,
                userGoals.default?.goals?.get("calorieIntake")?.value
            )
            val protein = computeGoalsFromValue(
                userGoals.default?.children?.macroNutrients?.goals?.get("protein")?.value,
                userGoals.default?.goals?.get("calorieIntake")?.value
            )
            // Fat takes whatever percentage carbs and protein leave over
            val fat = 100 - carbsGoal - protein

            // value is a Float, so a target of 2000 becomes the string "2000.0".
            val foodIntakeTarget = userGoals.default?.goals?.get("calorieIntake")?.value?.toString() ?: "--"
            val exerciseBurnTarget = userGoals.default?.goals?.get("activity")?.value?.toString() ?: "--"
            val waterTarget = userGoals.default?.goals?.get("water")?.value?.toString() ?: "--"

            val userIntakeGoalsEditable = userGoals.default?.goals?.get("calorieIntake")?.editable ?: false
            val userBurnGoalsEditable = userGoals.default?.goals?.get("activity")?.editable ?: false
            val waterGoalEditable = userGoals.default?.goals?.get("water")?.editable ?: false
            // The macro edit flags are read from the top-level goals map under "carbs", "protein"
            // and "fat", not from the macroNutrients children that supply the values.
            val carbsGoaEditable = userGoals.default?.goals?.get("carbs")?.editable ?: false
            val proteinGoalEditable = userGoals.default?.goals?.get("protein")?.editable ?: false
            val fatGoalEditable = userGoals.default?.goals?.get("fat")?.editable ?: false

            return UserGoalsInfo(
                foodIntakeTarget,
                exerciseBurnTarget,
                waterTarget,
                carbsGoal,
                protein,
                fat,
                userIntakeGoalsEditable,
                userBurnGoalsEditable,
                waterGoalEditable,
                carbsGoaEditable,
                proteinGoalEditable,
                fatGoalEditable
            )
        }

        // Share of the calorie target in percent; 0 unless both values are positive
        private fun computeGoalsFromValue(
            value: Float?,
            caloriesTarget: Float?
        ): Int {
            // Writing the check as !(x > 0) also rejects NaN, because any comparison with NaN is
            // false.
            if (value == null || !(value > 0) || caloriesTarget == null || !(caloriesTarget > 0))
                return 0
            // For example, 333 of a 1000 target gives 33.3, which rounds to 33.
            return ((value / caloriesTarget) * 100).roundToInt()
        }
    }

    /**
     * Stamps the update with the current time. A target string that does not parse, such as "--",
     * is sent as 0. MacroDistribution takes protein first, then carbs, then fat.
     */
    fun toServerModel(): UserGoalsUpdated {
        return UserGoalsUpdated(
            Utils.getLongDateInServerFormat(System.currentTimeMillis()),
            ArrayList<GoalUpdated>().apply {
                this.add(GoalUpdated("calorieIntake", userIntakeGoals.toFloatOrNull() ?: 0F))
                this.add(GoalUpdated("activity", userBurnGoals.toFloatOrNull() ?: 0F))
                this.add(GoalUpdated("water", waterGoal.toFloatOrNull() ?: 0F))
            },
            MacroDistribution(proteinGoal.toDouble(), carbsGoal.toDouble(), fatGoal.toDouble())
        )
    }

    /**
     * True as soon as any one of the six goals is editable.
     */
    fun isEditable(): Boolean {
        return userBurnGoalsEditable || userIntakeGoalsEditable || carbsGoaEditable || fatGoalEditable || proteinGoalEditable || waterGoalEditable
    }
}
