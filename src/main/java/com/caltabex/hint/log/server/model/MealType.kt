/*
 * Meal categories, each carrying a label string, with lookups from a label back to a value.
 */
package com.caltabex.hint.log.server.model

enum class MealType(val type: String) {
    MEAL_TYPE_BREAKFAST("Breakfast"),
    MEAL_TYPE_LUNCH("Lunch"),
    MEAL_TYPE_DINNER("Dinner"),
    MEAL_TYPE_SNACK("Snack"),
    MEAL_TYPE_WATER("Water"),
    MEAL_TYPE_WORKOUT("Workouts"),
    MEAL_TYPE_FASTING("Fasting"),
    MEAL_TYPE_FEATURED("Featured");

    companion object {
        /**
         * Linear, case-sensitive match on the label; find("lunch") returns null because only
         * "Lunch" matches.
         */
        fun find(type: String): MealType? {
            for (mealTypeEnum in values()) {
                if (mealTypeEnum.type == type) {
                    return mealTypeEnum
                }
            }
            return null
        }

        /**
         * Never yields null: an unknown name such as "Brunch" falls back to MEAL_TYPE_SNACK.
         */
        fun getMealType(mealName: String): MealType? {
            return find(mealName) ?: MEAL_TYPE_SNACK
        }
    }
}
