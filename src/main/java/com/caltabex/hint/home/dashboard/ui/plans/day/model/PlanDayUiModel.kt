/*
 * Holds one plan day's id, name, image URL, day number and ordered display rows.
 */
package com.caltabex.hint.home.dashboard.ui.plans.day.model

class PlanDayUiModel(val planId: String, val planName: String, val planImageUrl: String, val planDayNumber: Int, val items: List<IPlanDayItem>) {
}
