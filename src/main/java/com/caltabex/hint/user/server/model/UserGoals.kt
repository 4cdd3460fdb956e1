/*
 * Top of the goals tree: a Default holding a goals map and, through Children and MacroNutrients, a
 * second goals map.
 */
package com.caltabex.hint.user.server.model

class UserGoals {
    val default: Default?

    constructor(default: Default?) {
        this.default = default
    }

    companion object {
        const val PROTEIN_GOALS_KEY_NAME = "protein"
        const val CARBS_GOALS_KEY_NAME = "carbs"
        const val FAT_GOALS_KEY_NAME = "fat"
        const val CALORIES_INTAKE_GOALS_KEY_NAME = "calorieIntake"
        const val WATER_GOALS_KEY_NAME = "water"
        const val ACTIVITY_GOALS_KEY_NAME = "activity"
    }
}
