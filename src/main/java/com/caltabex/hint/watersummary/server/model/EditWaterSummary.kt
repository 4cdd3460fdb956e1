/*
 * Request body holding the log ids sent to the edit call.
 */
package com.caltabex.hint.watersummary.server.model

class EditWaterSummary(val logIds: List<Int>?)
