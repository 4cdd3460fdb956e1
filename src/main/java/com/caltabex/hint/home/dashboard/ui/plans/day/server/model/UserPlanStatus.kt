/*
 * Holds a user's plan status with optional expert and day details.
 */
package com.caltabex.hint.home.dashboard.ui.plans.day.server.model

data class UserPlanStatus(
    val status: PlanStatus,
    val assignedExpertInfo: AssignedExpertInfo?,
    val planDay: PlanDayResponse?
)
