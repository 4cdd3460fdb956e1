package com.caltabex.hint.log.server.model

/**
 * Model class that represents a single water measurement.
 */
data class WaterLogDataItem(val measuredBy: String, val servingSize: Double, val servingUnit: String)
