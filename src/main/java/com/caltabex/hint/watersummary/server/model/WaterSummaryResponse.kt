/*
 * A day's water records together with the current total and the goal.
 */
package com.caltabex.hint.watersummary.server.model

class WaterSummaryResponse(
    val records: List<Record>?,
    val loggedDate: String?,
    val current: Float?,
    val goal: Float?
)
