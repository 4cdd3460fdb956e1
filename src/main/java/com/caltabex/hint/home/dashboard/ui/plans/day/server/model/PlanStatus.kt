/*
 * Splits a plan's steps into two non-nullable string lists: completed and pending.
 */
package com.caltabex.hint.home.dashboard.ui.plans.day.server.model

data class PlanStatus(
	val completedSteps: List<String>,
	val pendingSteps: List<String>
)
