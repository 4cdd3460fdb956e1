/*
 * Lists the parameter names used with analytics events; each constant holds in value the exact
 * lowercase key string that is sent.
 */
package com.caltabex.hint.tracking

/**
 * Callers send value, not the enum name. Some constants differ only by a plural: RECIPE_ID gives
 * "recipe_id" while RECIPE_IDS gives "recipe_ids".
 */
enum class TrackingEventParamKey(val value: String) {
    METHOD("method"),
    PLAN_ID("plan_id"),
    PLAN_NAME("plan_name"),
    START_DATE("start_date"),
    DAY("day"),
    RECIPE_ID("recipe_id"),
    RECIPE_NAME("recipe_name"),
    RECIPE_IDS("recipe_ids"),
    WORKOUT_IDS("workout_ids"),
    WORKOUT_ID("workout_id"),
    WORKOUT_NAME("workout_name"),
    PRODUCT_ID("product_id"),
    PRODUCT_IDS("product_ids"),
    SELECTED_PRODUCT_ID("selected_product_id"),
    PRODUCT_NAME("product_name"),
    DATE("date"),
    PAYMENT_METHOD("payment_method"),
    MEAL_TYPE("meal_type"),
    LOCATION("location"),
    ERROR("error"),
    REASON("reason"),
    OFFER_ELIGIBILITY("offer_eligibility"),
    TIER_TYPE("tier_type"),
    INTERESTS("interests"),
    DOB("dob"),
    NAME("name"),
    GENDER("gender"),
    /**
     * The constant names mention centimetres and kilograms, but the keys sent are just "height"
     * and "weight"; nothing here converts units.
     */
    HEIGHT_IN_CMS("height"),
    WEIGHT_IN_KGS("weight"),
    ACTIVITY_LEVEL("activity_level"),
    BMI("bmi"),
    AGE("age"),
    DIET_PREFERENCE("diet_preference"),
    HEALTH_CONDITIONS("health_conditions"),
    DEFAULT_CALORIES("default_calories"),
    LAST_STATUS("last_status"),
    WORKOUT_TYPE("workout_type"),
    WORKOUTS_LIST_TYPE("workouts_list_type"),
    GUARDRAIL_FREE_TRIAL_STATUS("guardrail_free_trial_status"),
    RECIPES_TAB_TYPE("recipes_tab_type"),
    SEARCH_QUERY("search_query")
}
