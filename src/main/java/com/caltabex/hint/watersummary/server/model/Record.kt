/*
 * A single water log entry with its time, amount and log id.
 */
package com.caltabex.hint.watersummary.server.model

class Record(
    val time: Long?,
    val value: Float?,
    val logId: Int?,
)
