/*
 * Shows one day's workout summary: a progress fill with current and goal text, and a card for each
 * logged workout. Controls let the user step or pick the date, edit the records, or log a workout
 * when the day is empty. setSelectedDate starts every load: it shows the spinner, hides both
 * content areas, stores the date and asks the view model to fetch that day. The two observers set
 * up in onCreate then swap in either the content or the no-data panel. The chosen date survives
 * recreation through the saved bundle, and the refresh flag makes onResume reload the same day
 * after the edit or log screens.
 */
package com.caltabex.hint.workoutssummary.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.Space
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider

import com.caltabex.hint.R
import com.caltabex.hint.common.Utils
import com.caltabex.hint.common.ui.AccessTokenExtensions.runIfAuthenticated
import com.caltabex.hint.common.ui.PercentageFillView
import com.caltabex.hint.log.landing.ui.FoodLogEntryDateValidator
import com.caltabex.hint.log.landing.ui.LogLandingActivity
import com.caltabex.hint.log.landing.workouts.ui.adapter.WorkoutSelectedListener
import com.caltabex.hint.log.landing.workouts.ui.details.WorkoutDetailsActivity
import com.caltabex.hint.log.landing.workouts.ui.model.WorkoutsListItem
import com.caltabex.hint.log.landing.workouts.ui.viewholders.WorkoutsViewHolder
import com.caltabex.hint.log.server.model.MealType
import com.google.android.material.datepicker.CalendarConstraints
import com.google.android.material.datepicker.MaterialDatePicker

import java.util.Calendar
import java.util.Date
import java.util.TimeZone

class WorkoutsSummaryActivity : AppCompatActivity() {

    /**
     * Set just before launching a screen that may change the day's records; onResume consumes and
     * clears it.
     */
    private var refresh = false

    private var viewModel: WorkoutsSummaryViewModel? = null

    /**
     * Epoch milliseconds of the shown day, defaulting to now; only setSelectedDate and the restore
     * in onCreate change it.
     */
    private var currentChosenDate = System.currentTimeMillis()

    companion object {
        fun launchActivity(context: Context) {
            context.startActivity(Intent(context, WorkoutsSummaryActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_workouts_summary)
        // Restores the shown day after recreation; with no bundle or no saved key, the current
        // time stays.
        currentChosenDate = savedInstanceState?.getLong("currentChosenDate", currentChosenDate) ?: currentChosenDate

        viewModel = ViewModelProvider(this)[WorkoutsSummaryViewModel::class.java]

        // Any non-null error replaces the screen with the no-data panel and hides the edit button
        // and spinner.
        viewModel?.workoutsSummaryErrorLiveData?.observe(this) {
            if (it != null) {
                findViewById<TextView>(R.id.activity_workout_summary_edit).visibility = GONE
                findViewById<ProgressBar>(R.id.workouts_summary_loading).visibility = GONE
                findViewById<RelativeLayout>(R.id.activity_workouts_summary_no_data_container).visibility = VISIBLE
                findViewById<ScrollView>(R.id.activity_workouts_summary_container).visibility = GONE
            }
        }

        findViewById<TextView>(R.id.activity_workouts_summary_no_data_desc).text = getString(R.string.no_meal_summary_data, MealType.MEAL_TYPE_WORKOUT.type)

        findViewById<TextView>(R.id.activity_workout_summary_edit).setOnClickListener {
            // Edit opens only once a summary with a non-null record list is loaded; the records
            // are copied into an ArrayList for the launch.
            viewModel?.workoutsSummaryLiveData?.value?.records?.let {
                refresh = true
                EditWorkoutSummaryActivity.launchActivity(this, currentChosenDate, ArrayList(it))
            }
        }

        findViewById<TextView>(R.id.activity_workout_summary_edit).visibility = GONE

        viewModel?.workoutsSummaryLiveData?.observe(
            this
        ) {
                // A null summary is ignored, which leaves the views as setSelectedDate left them.
                it?.let { mealSummary ->
                findViewById<ProgressBar>(R.id.workouts_summary_loading).visibility = GONE

                // Clearing the previously added cards first keeps a reload or a day change from
                // stacking old rows under new ones.
                findViewById<LinearLayout>(R.id.activity_workouts_summary_content_container).removeAllViews()

                findViewById<RelativeLayout>(R.id.activity_workouts_summary_no_data_container).visibility = GONE
                findViewById<ScrollView>(R.id.activity_workouts_summary_container).visibility = VISIBLE

                // The fill is current divided by goal, times 100; for example, 150 of 600 gives
                // 25.
                findViewById<PercentageFillView>(R.id.user_workouts_progress_view).setFilledPercentage((mealSummary.current / mealSummary.goal) * 100)
                // Both numbers are rounded to whole values, so a current of 149.6 and a goal of
                // 600 read "150 / 600".
                val current = String.format("%.0f", mealSummary.current)
                val goal = String.format(" / %.0f", mealSummary.goal)
                findViewById<TextView>(R.id.user_workouts_progress_view_txt).text =
                    "$current$goal"

                findViewById<TextView>(R.id.activity_workout_summary_edit).visibility = if (mealSummary.records.isNullOrEmpty()) GONE else VISIBLE

                // Each record gets a card from the shared workout view holder, with a spacer added
                // before it. The spacer is 32 pixels tall before the first card and 20 before the
                // rest, and it is filled with the common background colour.
                mealSummary.records?.forEachIndexed { index, it ->
                    val workoutSummaryRecordViewHolder = WorkoutsViewHolder(findViewById(R.id.activity_workouts_summary_content_container), getListener())
                    workoutSummaryRecordViewHolder.bind(it)

                    val space = Space(findViewById<LinearLayout>(R.id.activity_workouts_summary_content_container).context)
                    space.minimumHeight = if (index == 0) 32 else 20
                    space.setBackgroundColor(ContextCompat.getColor(findViewById<LinearLayout>(R.id.activity_workouts_summary_content_container).context, R.color.common_background_color))

                    findViewById<LinearLayout>(R.id.activity_workouts_summary_content_container).addView(space)
                    findViewById<LinearLayout>(R.id.activity_workouts_summary_content_container).addView(workoutSummaryRecordViewHolder.containerView)
                }
            }
        }

        setSelectedDate(currentChosenDate)

        // Steps back one calendar day in the default time zone, keeping the time of day.
        findViewById<ImageView>(R.id.activity_workouts_summary_date_picker_left).setOnClickListener {
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = currentChosenDate
            calendar.add(Calendar.DATE, -1)

            setSelectedDate(calendar.timeInMillis)
        }

        // Steps forward one day; setSelectedDate disables this arrow while today is shown.
        findViewById<ImageView>(R.id.activity_workouts_summary_date_picker_right).setOnClickListener {
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = currentChosenDate
            calendar.add(Calendar.DATE, 1)

            setSelectedDate(calendar.timeInMillis)
        }

        findViewById<TextView>(R.id.activity_workouts_summary_date).setOnClickListener {
            val materialDateBuilder: MaterialDatePicker.Builder<Long> = MaterialDatePicker.Builder.datePicker()
            val constraintsBuilderRange = CalendarConstraints.Builder()
            // The picker works on UTC days, so shift by the local zone offset
            val timeZoneOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis())
            // Caps the picker's range at the current moment, shifted by the same offset; the
            // validator then decides which days inside it can be picked.
            constraintsBuilderRange.setEnd(System.currentTimeMillis() + timeZoneOffset)
            constraintsBuilderRange.setValidator(FoodLogEntryDateValidator())
            materialDateBuilder.setCalendarConstraints(constraintsBuilderRange.build())
            val picker = materialDateBuilder.build()
            picker.addOnPositiveButtonClickListener {
                if (it != null) {
                    // Removing the local offset for that day turns the picked UTC day back into
                    // local milliseconds.
                    setSelectedDate(it - TimeZone.getDefault().getOffset(it))
                }
            }
            picker.show(supportFragmentManager, picker.toString())
        }

        findViewById<ImageView>(R.id.activity_workouts_summary_back).setOnClickListener {
            finish()
        }

        // Logging from the empty state sets refresh, so the summary reloads on return.
        findViewById<TextView>(R.id.activity_workouts_summary_no_data_log_food).setOnClickListener {
            refresh = true
            LogLandingActivity.launchActivity(this, MealType.MEAL_TYPE_WORKOUT)
        }
    }

    /**
     * Each card tap opens workout details for that item with the tapped view, the current time and
     * a fixed "Summary" label.
     */
    private fun getListener(): WorkoutSelectedListener {
        return object :
            WorkoutSelectedListener {
            override fun onWorkoutSelected(
                workoutsListItem: WorkoutsListItem,
                clickedView: View
            ) {
                WorkoutDetailsActivity.launchWorkoutDetails(
                    this@WorkoutsSummaryActivity,
                    workoutsListItem,
                    clickedView,
                    Date().time,
                    "Summary"
                )
            }
        }
    }

    /**
     * Called from onCreate, from the date controls and from onResume. The fetch receives the token
     * that runIfAuthenticated passes in, along with the date in server format.
     */
    fun setSelectedDate(selectedDate: Long) {
        findViewById<ProgressBar>(R.id.workouts_summary_loading).visibility = VISIBLE
        findViewById<RelativeLayout>(R.id.activity_workouts_summary_no_data_container).visibility = View.GONE
        findViewById<ScrollView>(R.id.activity_workouts_summary_container).visibility = View.GONE

        currentChosenDate = selectedDate
        // Forward stepping is blocked only while the selected date is today.
        findViewById<ImageView>(R.id.activity_workouts_summary_date_picker_right).isEnabled = !Utils.isToday(selectedDate)
        findViewById<TextView>(R.id.activity_workouts_summary_date).text = Utils.getFoodLogDateString(this, selectedDate)
        runIfAuthenticated {
            viewModel?.getworkoutsSummary(Utils.getLongDateInServerFormat(selectedDate), it)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putLong("currentChosenDate", currentChosenDate)
    }

    override fun onResume() {
        super.onResume()
        // Reloads only after returning from a screen launched here; the first resume skips this
        // because onCreate has already loaded the day.
        if (refresh) {
            setSelectedDate(currentChosenDate)
            refresh = false
        }
    }
}
