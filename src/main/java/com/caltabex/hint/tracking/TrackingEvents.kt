/*
 * Holds the string names of tracked analytics events as compile-time constants in a companion
 * object, grouped by screen or flow, so callers write TrackingEvents.NAME instead of typing
 * literals. Nothing here sends anything; it is a shared set of names. The string value, not the
 * constant name, is what leaves the app, so editing a value changes the name recorded for that
 * event while every caller still compiles as before.
 */
package com.caltabex.hint.tracking

/*
 * Place all the events which are being tracked inside this class, as constants.
 * */

class TrackingEvents {

    /**
     * Every value is lowercase snake_case and no two constants share a value; keep both properties
     * when adding events so two constants never report under one name.
     */
    companion object {

        /**
         * Generic screen event; its value ends in 'view', while the per-screen constants below end
         * in 'viewed'.
         */
        const val SCREEN_VIEW="screen_view"

        //Login
        const val OTP_SENT = "otp_sent"
        const val SIGNUP_COMPLETED = "signup_completed"
        const val ONBOARDING_COMPLETED = "onboarding_completed"
        const val CONTACT_NUMBER_SCREEN_VIEWED = "contact_number_screen_viewed"
        const val CONTACT_NUMBER_SUBMITTED = "contact_number_submitted"

        // Diet summary screen
        const val DIET_SUMMARY_SCREEN_VIEWED = "diet_summary_screen_viewed"
        const val MEAL_SUMMARY_SCREEN_VIEWED = "meal_summary_screen_viewed"

        // Tabs
        const val HOME_SCREEN_VIEWED = "home_screen_viewed"
        const val STORE_SCREEN_VIEWED = "store_screen_viewed"

        // Paywall screen
        const val PAYWALL_SCREEN_VIEWED = "paywall_screen_viewed"
        const val PAYWALL_SCREEN_DISMISSED = "paywall_screen_dismissed"
        /**
         * Constant name and value differ here ('..._FLOW_INITIATED' against 'purchase_initiated'),
         * so queries on reported data must use the value.
         */
        const val PURCHASE_FLOW_INITIATED = "purchase_initiated"
        const val PURCHASE_COMPLETED = "purchase_completed"
        const val PURCHASE_OPTION_SELECTED = "purchase_option_selected"
        /**
         * Likewise the value drops 'flow' and uses the single-l spelling 'canceled'.
         */
        const val PURCHASE_FLOW_CANCELED = "purchase_canceled"
        const val PURCHASE_FAILED = "purchase_failed"

        // Promo banner
        const val PROMO_BANNER_TAPPED = "promo_banner_tapped"

        // Payment method screen
        const val PAYMENT_METHOD_SCREEN_VIEWED = "payment_method_screen_viewed"
        const val PAYMENT_METHOD_SELECTED = "payment_method_selected"
        const val PAYMENT_METHOD_SCREEN_DISMISSED = "payment_method_screen_dismissed"

        // Ingredient search screen
        const val INGREDIENT_SEARCH_SCREEN_VIEWED = "ingredient_search_screen_viewed"
        const val INGREDIENT_SEARCHED = "ingredient_searched"
        const val FOOD_LOG_COMPLETED = "food_log_completed"

        // Workout
        const val WORKOUTS_LIST_SCREEN_VIEWED = "workouts_list_screen_viewed"
        const val WORKOUT_DETAILS_SCREEN_VIEWED = "workout_details_screen_viewed"
        const val ADDED_WORKOUT_TO_CART = "added_workout_to_cart"
        const val WORKOUT_LOG_COMPLETED = "workout_log_completed"

        // Plan screens
        const val USER_PLAN_SCREEN_VIEWED = "user_plan_screen_viewed"
        const val USER_PLAN_STATUS_SCREEN_VIEWED = "user_plan_status_screen_viewed"
        const val PLAN_DETAILS_SCREEN_VIEWED = "plan_details_screen_viewed"

        // Subscription screens
        const val SUBSCRIPTION_SETTINGS_SCREEN_VIEWED = "subscription_settings_screen_viewed"
        /**
         * The value includes 'screen' though the constant name does not.
         */
        const val ACCOUNT_SETTINGS_VIEWED = "account_settings_screen_viewed"
        /**
         * The value is 'goals_screen_viewed', plural and with 'screen', unlike the constant name.
         */
        const val GOAL_SETTINGS_VIEWED = "goals_screen_viewed"
        /**
         * Word order is reversed between name and value: 'edit_goals_selected'.
         */
        const val GOALS_EDIT_SELECTED = "edit_goals_selected"

        //Water logging
        const val WATER_LOG_COMPLETED = "water_log_completed"

        // Subscription tiers
        const val SUBSCRIPTION_TIER_SCREEN_VIEWED = "subscription_tier_screen_viewed"
        const val SUBSCRIPTION_TIER_SELECTED = "subscription_tier_selected"
        const val SUBSCRIPTION_TIER_DETAILS_VIEWED = "subscription_tier_details_viewed"

        // Errors
        const val ERROR_MESSAGE_VIEWED = "error_message_viewed"

        // Blogs
        const val BLOGS_COLLECTION_SCREEN_VIEWED = "blogs_collection_screen_viewed"
        const val BLOGS_LIST_SCREEN_VIEWED = "blogs_list_screen_viewed"

        // Guard rails
        const val SUBSCRIPTION_GUARDRAIL_DISMISSED = "subscription_guardrail_dismissed"
        const val SUBSCRIPTION_GUARDRAIL_VIEWED = "subscription_guardrail_viewed"
        const val SUBSCRIPTION_GUARDRAIL_SELECTED_CTA = "subscription_guardrail_selected_cta"
        /**
         * Unlike its neighbours this value has no 'subscription_' prefix, so a prefix filter on
         * 'subscription_guardrail' will miss it.
         */
        const val GUARDRAIL_FREE_TRIAL_ACTIVATED = "guardrail_free_trial_activated"

        // Recipe screens
        const val RECIPE_DETAILS_SCREEN_VIEWED = "recipe_details_screen_viewed"
        const val RECIPES_TAB_SELECTED = "recipes_tab_selected"
        const val CREATE_RECIPE_SCREEN_VIEWED = "create_recipe_screen_viewed"
        const val ADD_RECIPE_BUTTON_CLICKED = "add_recipe_button_clicked"
        const val RECIPE_CREATED = "recipe_created"
        const val RECIPE_UPDATED = "recipe_updated"
    }
}
