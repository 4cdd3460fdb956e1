/*
 * Frequently and recently logged food, each as a nullable FoodLog, plus fixed meal slot labels.
 */
package com.caltabex.hint.log.server.model

class FoodLogSuggestions (val frequentlyLogged: FoodLog?, val recentlyLogged: FoodLog?) {

    /**
     * Display labels include morning, afternoon and evening snacks, which MealType folds into one
     * Snack value.
     */
    companion object {
        const val MEAL_TYPE_BREAKFAST_LBL = "Breakfast"
        const val MEAL_TYPE_AM_SNACK_LBL = "Morning Snack"
        const val MEAL_TYPE_LUNCH_LBL = "Lunch"
        const val MEAL_TYPE_NOON_SNACK_LBL = "Afternoon Snack"
        const val MEAL_TYPE_DINNER_LBL = "Dinner"
        const val MEAL_TYPE_PM_SNACK_LBL = "Evening Snack"
    }

}
