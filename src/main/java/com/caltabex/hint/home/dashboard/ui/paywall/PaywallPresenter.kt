/*
 * Lists the screens that can present the paywall, each paired with a lowercase string kept in
 * value.
 */
package com.caltabex.hint.home.dashboard.ui.paywall

enum class PaywallPresenter(val value: String) {
    ONBOARDING("onboarding"),
    TIERS_COLLECTION("tiers_collection"),
    TIER_DETAILS("tier_details"),
    PLAN_SUMMARY("plan_summary"),
    DIET_SUMMARY_GUARDRAIL("diet_summary_guardrail"),
    EDIT_GOALS_GUARDRAIL("edit_goals_guardrail"),
    PRO_WORKOUTS_GUARDRAIL("pro_workouts_guardrail")
}
