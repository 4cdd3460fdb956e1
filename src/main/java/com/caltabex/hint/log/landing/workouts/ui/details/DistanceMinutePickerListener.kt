/*
 * Shows a value picked in the picker bottom sheet in the distance minute ticker on the workout
 * details screen, padded to two digits.
 */
package com.caltabex.hint.log.landing.workouts.ui.details

import com.caltabex.hint.R
import com.caltabex.hint.common.ui.PickerBottomSheetFragment
import com.robinhood.ticker.TickerView

class DistanceMinutePickerListener(private val activity: WorkoutDetailsActivity) :
    PickerBottomSheetFragment.OnValuePickedListener {
  override fun onValuePicked(value: String) {
    val tickerView = activity.findViewById<TickerView>(R.id.distance_minute_picker_current_pick)
    // Parsing and re-formatting normalises the text, so "5" and "05" both show as "05";
    // non-numeric input makes toInt throw.
    tickerView.text = value.toInt().let { String.format("%02d", it) }
  }

  override fun formatToString(value: Int): String {
    return value.let { String.format("%02d", it) }
  }
}
