/*
 * Shows one day's nutrient summary and lets the user move between days with arrows or a date
 * picker. Every date change goes through setSelectedDate. It stores the date, resets the views to
 * a loading state and asks the view model for that day with the user's token. Two LiveData
 * observers then replace the spinner with either the nutrient list, filled by
 * DietSummaryNutrientsBinder, or a no-data panel. The chosen date survives recreation through the
 * saved-instance bundle, and a guardrail overlay may cover the screen for users without an active
 * subscription.
 */
package com.caltabex.hint.dietsummary.ui

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.caltabex.hint.R
import com.caltabex.hint.billing.PurchasesManager
import com.caltabex.hint.common.CommonEventsTracker
import com.caltabex.hint.common.Utils
import com.caltabex.hint.common.ui.AccessTokenExtensions.runIfAuthenticated
import com.caltabex.hint.guardrail.GuardrailFeatureLocation
import com.caltabex.hint.guardrail.GuardrailOverlayFragment
import com.caltabex.hint.log.landing.ui.FoodLogEntryDateValidator
import com.caltabex.hint.remoteconfig.FirebaseRemoteConfigManager
import com.google.android.material.datepicker.CalendarConstraints
import com.google.android.material.datepicker.MaterialDatePicker
import androidx.lifecycle.ViewModelProvider
import java.util.Calendar
import java.util.TimeZone

class DietSummaryActivity: AppCompatActivity(), GuardrailOverlayFragment.GuardrailOverlayFragmentListener {
    private var viewModel: DietSummaryViewModel? = null
    /**
     * Epoch millis of the shown day, including the time of day. It starts at now and is replaced
     * by the saved value or by each date change.
     */
    private var currentChosenDate: Long = System.currentTimeMillis()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_diet_summary)
        // This uses the same key as onSaveInstanceState, so after recreation the previously shown
        // day is reloaded rather than today.
        currentChosenDate = savedInstanceState?.getLong("currentChosenDate", currentChosenDate) ?: currentChosenDate

        viewModel = ViewModelProvider(this).get(DietSummaryViewModel::class.java)

        // Null values are skipped, so only a delivered summary hides the spinner and no-data panel
        // and shows the filled list.
        viewModel?.userNutritionInfoLiveData?.observe(this) {
            if (it != null) {
                findViewById<ProgressBar>(R.id.diet_summary_loading).visibility = View.GONE
                findViewById<RelativeLayout>(R.id.activity_diet_summary_no_data_container).visibility = View.GONE
                findViewById<ScrollView>(R.id.activity_diet_summary_container).visibility = View.VISIBLE
                DietSummaryNutrientsBinder.bind(this, it)
            }
        }

        // Any non-null message shows the no-data panel; the message text itself is never
        // displayed.
        viewModel?.userNutritionInfoErrorLiveData?.observe(this) {
            if (it != null) {
                findViewById<ProgressBar>(R.id.diet_summary_loading).visibility = View.GONE
                findViewById<ScrollView>(R.id.activity_diet_summary_container).visibility = View.GONE
                findViewById<RelativeLayout>(R.id.activity_diet_summary_no_data_container).visibility = View.VISIBLE
            }
        }
        // Starts the first load for the restored or current date, and also sets the date label and
        // the state of the forward arrow.
        setSelectedDate(currentChosenDate)

        findViewById<ImageView>(R.id.activity_diet_summary_date_picker_left).setOnClickListener {
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = currentChosenDate
            // Calendar.add moves by one calendar day in the default zone and keeps the time of
            // day. It rolls over months and years, so 1 March steps back to the last day of
            // February.
            calendar.add(Calendar.DATE, -1)
            setSelectedDate(calendar.timeInMillis)
        }

        // Forward steps stop at today, because setSelectedDate disables this arrow while today is
        // shown.
        findViewById<ImageView>(R.id.activity_diet_summary_date_picker_right).setOnClickListener {
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = currentChosenDate
            calendar.add(Calendar.DATE, 1)
            setSelectedDate(calendar.timeInMillis)
        }

        findViewById<TextView>(R.id.activity_diet_summary_date).setOnClickListener {
            val builder = MaterialDatePicker.Builder.datePicker()
            val constraintsBuilder = CalendarConstraints.Builder()
            // Example: at UTC+2 the offset is 7,200,000 ms, so the end bound is now plus two
            // hours. When read as UTC, the way the picker reads days, it falls on the local
            // calendar day.
            val offset: Int =
                TimeZone.getDefault().getOffset(System.currentTimeMillis()) // convert LOCAL to UTC, for removing LOCAL offset at the end
            constraintsBuilder.setEnd(System.currentTimeMillis() + offset) // can't pick future dates
            constraintsBuilder.setValidator(FoodLogEntryDateValidator())
            builder.setCalendarConstraints(constraintsBuilder.build())
            val picker = builder.build()
            picker.addOnPositiveButtonClickListener {
                if (it != null) {
                    // The picked UTC value is shifted back by the offset in effect on that date
                    // to get local time before loading.
                    setSelectedDate(it - TimeZone.getDefault().getOffset(it))
                }
            }
            picker.show(this.supportFragmentManager, picker.toString())
        }

        findViewById<ImageView>(R.id.activity_diet_summary_back).setOnClickListener {
            finish()
        }

        // The overlay is added only on a fresh start, because after recreation FragmentManager
        // restores it itself and a second copy would stack. Because it sits on the back stack, the
        // back button can pop it.
        if (savedInstanceState == null && FirebaseRemoteConfigManager.isGuardrailEnabled("diet_summary") && !PurchasesManager.hasActiveSubscription()) {
            supportFragmentManager.beginTransaction().add(
                android.R.id.content,
                GuardrailOverlayFragment.newInstance(GuardrailFeatureLocation.DIET_SUMMARY)
            ).addToBackStack(GuardrailOverlayFragment::class.java.simpleName).commit()
        }
    }

    fun setSelectedDate(chosenDate: Long) {
        currentChosenDate = chosenDate
        // Both content panels stay hidden and the spinner shows until an observer reacts to the
        // new request.
        findViewById<RelativeLayout>(R.id.activity_diet_summary_no_data_container).visibility = View.GONE
        findViewById<ScrollView>(R.id.activity_diet_summary_container).visibility = View.GONE
        // Disabling the right arrow on today keeps the arrows from reaching future days.
        findViewById<ImageView>(R.id.activity_diet_summary_date_picker_right).isEnabled = !Utils.isToday(chosenDate)
        findViewById<TextView>(R.id.activity_diet_summary_date).text = Utils.getFoodLogDateString(this, chosenDate)
        findViewById<ProgressBar>(R.id.diet_summary_loading).visibility = View.VISIBLE
        // The fetch runs only inside this block, with the token it passes in; the date is first
        // converted to the server's long format.
        runIfAuthenticated {
            viewModel?.getDietSummary(Utils.getLongDateInServerFormat(chosenDate), it)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saved under the key that onCreate reads back.
        outState.putLong("currentChosenDate", currentChosenDate)
    }

    override fun onResume() {
        super.onResume()
        // Logged on every resume, including after recreation, tagged with the shown date in server
        // format.
        CommonEventsTracker.logCustomEvent(this, "diet_summary_screen_viewed", mapOf(Pair("date", Utils.getLongDateInServerFormat(currentChosenDate).toString())))
    }

    /**
     * Called through the overlay's listener when it is dismissed. The screen closes unless a free
     * trial is active.
     */
    override fun onGuardrailDismissed() {
        if(!Utils.isGuardrailFreeTrialActive(this)){
            finish()
        }
    }
}
