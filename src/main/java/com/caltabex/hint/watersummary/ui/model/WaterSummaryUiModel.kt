/*
 * Turns a water summary server response into a parcelable UI model. Current and goal default to 0
 * when absent, and each record becomes a clock-time key mapped to its amount text and log id.
 */
package com.caltabex.hint.watersummary.ui.model

import android.os.Parcelable

import com.caltabex.hint.watersummary.server.model.WaterSummaryResponse

import kotlinx.parcelize.Parcelize

import java.util.Calendar

@Parcelize
class WaterSummaryUiModel(
    val current: Float,
    val goal: Float,
    val records: HashMap<String, Pair<String, Int>>
) : Parcelable {

    companion object {
        fun build(waterSummaryResponse: WaterSummaryResponse): WaterSummaryUiModel {
            val records = HashMap<String, Pair<String, Int>>()
            val calendar = Calendar.getInstance()
            waterSummaryResponse.records?.forEach {
                it?.run {
                    // Record times are in seconds, so they are scaled to milliseconds. A missing
                    // time becomes 0, the epoch, shown in the device's default time zone.
                    calendar.timeInMillis = 1000 * (time ?: 0)
                    // HOUR_OF_DAY is the 24-hour field (0–23), so 13:05 and 01:05 stay distinct.
                    val hr = calendar[Calendar.HOUR_OF_DAY].let { hr ->
                        if (hr > 9) "$hr" else "0$hr"
                    }
                    val mm = calendar[Calendar.MINUTE].let { min ->
                        if (min > 9) "$min" else "0$min"
                    }
                    // Records with the same hour and minute share a key, so the later one
                    // overwrites the earlier. A missing value shows as "0.0 ml" and a missing
                    // logId as 0.
                    records["$hr:$mm"] = Pair("${this.value ?: 0f} ml", this.logId ?: 0)
                }
            }
            return WaterSummaryUiModel(
                waterSummaryResponse.current ?: 0f,
                waterSummaryResponse.goal ?: 0f,
                records
            )
        }
    }

}
