/*
 * Lists the quick action kinds and maps each one to its display title and icon name.
 */
package com.caltabex.hint.home.dashboard.ui.quickActions

enum class QuickActionTypes {

    DIET_SUMMARY, EDIT_GOALS, INSTANT_PLANS, PRO_WORKOUTS, ADD_RECIPES, MY_RECIPES;

    companion object {

        /**
         * The when is exhaustive over the enum, so a new constant will not compile until it has a
         * title here.
         */
        fun title(type: QuickActionTypes): String {
            return when (type) {
                DIET_SUMMARY -> "Diet Summary"
                EDIT_GOALS -> "Edit Goals"
                INSTANT_PLANS -> "Instant Plans"
                PRO_WORKOUTS -> "Pro Workouts"
                ADD_RECIPES -> "Create Recipe"
                MY_RECIPES -> "My Recipes"
            }
        }

        /**
         * These are drawable resource names; QuickActionListItemHolder resolves them by name when
         * they reach it as an item's icon.
         */
        fun icon(type: QuickActionTypes): String {
            return when (type) {
                DIET_SUMMARY -> "health_plan_icon"
                EDIT_GOALS -> "ic_goals"
                INSTANT_PLANS -> "plan_icon"
                PRO_WORKOUTS -> "ic_workout"
                ADD_RECIPES -> "ic_create_recipe"
                MY_RECIPES -> "ic_user_recipe"
            }
        }
    }
}
