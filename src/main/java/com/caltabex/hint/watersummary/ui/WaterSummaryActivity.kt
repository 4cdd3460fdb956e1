/*
 * Shows one day's water intake as a fill gauge, a current/goal caption and one row per record,
 * with controls to step a day back or forward, pick a date, and open the edit or log screens.
 * setSelectedDate is the one path for changing the day: it puts the views into a loading state and
 * asks WaterSummaryViewModel to fetch. The two LiveData observers registered in onCreate then show
 * either the content or the no-data panel. The chosen day survives recreation through the saved
 * instance state, and the refresh flag makes onResume reload after the edit or log screens return.
 */
package com.caltabex.hint.watersummary.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.caltabex.hint.R
import com.caltabex.hint.common.Utils
import com.caltabex.hint.common.ui.AccessTokenExtensions.runIfAuthenticated
import com.caltabex.hint.common.ui.PercentageFillView
import com.caltabex.hint.log.landing.ui.FoodLogEntryDateValidator
import com.caltabex.hint.log.landing.ui.LogLandingActivity
import com.caltabex.hint.log.server.model.MealType
import com.caltabex.hint.watersummary.ui.model.WaterSummaryUiModel
import com.google.android.material.datepicker.CalendarConstraints
import com.google.android.material.datepicker.MaterialDatePicker
import java.util.Calendar
import java.util.TimeZone

class WaterSummaryActivity : AppCompatActivity() {

    companion object {
        fun launchActivity(context: Context) {
            context.startActivity(Intent(context, WaterSummaryActivity::class.java))
        }
    }

    /**
     * Set just before the edit or log screen is launched; onResume reloads once and clears it. It
     * stays false on first launch, so onResume does not repeat the load that onCreate already
     * starts.
     */
    private var refresh = false
    private var viewModel: WaterSummaryViewModel? = null
    /**
     * Milliseconds of the day on display; every fetch, the caption and the edit screen take their
     * day from here.
     */
    private var currentChosenDate: Long = System.currentTimeMillis()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_water_summary)
        // Restores the day saved under the same key in onSaveInstanceState, so recreation keeps
        // the day instead of falling back to now.
        currentChosenDate = savedInstanceState?.getLong("currentChosenDate", currentChosenDate) ?: currentChosenDate
        viewModel = ViewModelProvider(this).get(WaterSummaryViewModel::class.java).also {
            // Any non-null error hides the spinner and the edit button and shows the no-data panel
            // in place of the scroll content.
            it.waterSummaryErrorLiveData.observe(this) {
                it?.let {
                    findViewById<ProgressBar>(R.id.water_summary_loading).visibility = View.GONE
                    findViewById<TextView>(R.id.activity_workout_summary_edit).visibility =
                        View.GONE
                    findViewById<RelativeLayout>(R.id.activity_water_summary_no_data_container).visibility =
                        View.VISIBLE
                    findViewById<ScrollView>(R.id.activity_water_summary_container).visibility =
                        View.GONE
                }
            }
        }
        findViewById<TextView>(R.id.activity_water_summary_no_data_desc).text =
            getString(R.string.no_meal_summary_data, MealType.MEAL_TYPE_WATER.type + " intake")
        // A null model is ignored, leaving the current views as they are.
        viewModel?.waterSummaryLiveData?.observe(this) { model: WaterSummaryUiModel? ->
            model?.let {
                findViewById<ProgressBar>(R.id.water_summary_loading).visibility = View.GONE
                // Clears earlier rows first; without this, each new emission for the same or
                // another day would add rows on top of the old ones.
                findViewById<LinearLayout>(R.id.activity_water_summary_content_container).removeAllViews()
                findViewById<RelativeLayout>(R.id.activity_water_summary_no_data_container).visibility =
                    View.GONE
                findViewById<ScrollView>(R.id.activity_water_summary_container).visibility =
                    View.VISIBLE
                findViewById<PercentageFillView>(R.id.user_water_progress_view).setFilledPercentage(
                    (model.current / model.goal) * 100
                )
                findViewById<TextView>(R.id.user_water_progress_view_txt).text =
                    model.current.toString() + " / " + model.goal.toString()
                // Editing is offered only when there is at least one record to edit.
                findViewById<TextView>(R.id.activity_workout_summary_edit).visibility =
                    if (model.records.isEmpty()) View.GONE else View.VISIBLE
                val logKeys = model.records.keys
                // One row per key, in the map's key order. The key is the time label and the first
                // element of the value is the amount, shown as "--" when absent. Only the last row
                // hides its bottom divider.
                logKeys.forEachIndexed { index: Int, logId: String ->
                    WaterSummaryRowViewHolder(findViewById<LinearLayout>(R.id.activity_water_summary_content_container)).let {
                        it.bind(
                            logId,
                            model.records[logId]?.first ?: "--",
                            index == model.records.keys.size - 1
                        )
                        findViewById<LinearLayout>(R.id.activity_water_summary_content_container).addView(
                            it.containerView
                        )
                    }
                }

            }
        }
        findViewById<TextView>(R.id.activity_workout_summary_edit).setOnClickListener {
            // Does nothing until a model has loaded, because the edit screen receives the loaded
            // model along with the day.
            viewModel?.waterSummaryLiveData?.value?.let {
                refresh = true
                EditWaterSummaryActivity.launchActivity(
                    this,
                    currentChosenDate,
                    it
                )
            }
        }
        // Initial load for the restored or current day.
        setSelectedDate(currentChosenDate)
        findViewById<ImageView>(R.id.activity_water_summary_date_picker_left).setOnClickListener {
            val calendar = Calendar.getInstance().apply {
                timeInMillis = currentChosenDate
                // Calendar arithmetic rolls across month and year ends; a day before 1 March lands
                // on the last day of February.
                add(Calendar.DATE, -1)
            }
            setSelectedDate(calendar.timeInMillis)
        }

        findViewById<ImageView>(R.id.activity_water_summary_date_picker_right).setOnClickListener {
            val calendar = Calendar.getInstance().apply {
                timeInMillis = currentChosenDate
                // Stepping past today is prevented by setSelectedDate, which disables this arrow
                // when the day shown is today.
                add(Calendar.DATE, 1)
            }
            setSelectedDate(calendar.timeInMillis)
        }

        findViewById<TextView>(R.id.activity_water_summary_date).setOnClickListener {
            val builder = MaterialDatePicker.Builder.datePicker()
            val constraints = CalendarConstraints.Builder()
            // The picker works in UTC, so shift by the local zone offset
            val offset = TimeZone.getDefault().getOffset(System.currentTimeMillis())
            // Caps selection at today, using the offset in effect now.
            constraints.setEnd(System.currentTimeMillis() + offset)
            // Which days can be chosen inside that range is left to FoodLogEntryDateValidator.
            val validator = FoodLogEntryDateValidator()
            constraints.setValidator(validator)
            builder.setCalendarConstraints(constraints.build())
            val picker = builder.build()
            picker.addOnPositiveButtonClickListener {
                it?.let {
                    // Removes the zone offset in effect on the picked date so the stored date is
                    // back in local milliseconds.
                    setSelectedDate(it - TimeZone.getDefault().getOffset(it))
                }
            }
            // Uses the picker's own string form as the fragment tag.
            picker.show(supportFragmentManager, picker.toString())
        }
        findViewById<ImageView>(R.id.activity_water_summary_back).setOnClickListener {
            finish()
        }
        findViewById<TextView>(R.id.activity_water_summary_no_data_log_food).setOnClickListener {
            refresh = true
            LogLandingActivity.launchActivity(this, MealType.MEAL_TYPE_WATER)
        }

    }

    /**
     * Hides both the content and the no-data panel until one of the observers in onCreate fires,
     * so a stale day's data is never shown under the new date. The fetch runs only inside
     * runIfAuthenticated, which supplies the token.
     */
    private fun setSelectedDate(currentChosenDate: Long) {
        findViewById<ProgressBar>(R.id.water_summary_loading).visibility = View.VISIBLE
        findViewById<RelativeLayout>(R.id.activity_water_summary_no_data_container).visibility =
            View.GONE
        findViewById<ScrollView>(R.id.activity_water_summary_container).visibility = View.GONE
        this.currentChosenDate = currentChosenDate
        findViewById<ImageView>(R.id.activity_water_summary_date_picker_right).isEnabled =
            !Utils.isToday(currentChosenDate)
        findViewById<TextView>(R.id.activity_water_summary_date).text =
            Utils.getFoodLogDateString(this, currentChosenDate)
        runIfAuthenticated {
            viewModel?.getWaterSummary(Utils.getLongDateInServerFormat(currentChosenDate), it)

        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Key must match the one read back in onCreate.
        outState.putLong("currentChosenDate", currentChosenDate)
    }

    override fun onResume() {
        super.onResume()
        if (refresh) {
            setSelectedDate(currentChosenDate)
            refresh = false
        }
    }
}
