/*
 * Callback for selecting or deselecting a water log by id.
 */
package com.caltabex.hint.watersummary.ui

interface WaterSummaryEditListener {
    fun onWaterLogSelected(logId: Int, selected: Boolean)
}
