/*
 * Shows one meal type's nutrition totals and logged recipes for a single chosen day, and lets the
 * user move between days, edit the meal or log food. Every date change goes through
 * setSelectedDate, from the arrows, the picker, the first load and the refresh on return. It puts
 * the screen into a loading state and asks MealSummaryViewModel for data. The two LiveData
 * observers registered in onCreate then switch between the content scroll view and the no-data
 * container. The refreshAgain flag links leaving for the edit or log screens with a reload in
 * onPostResume, and currentChosenDate is kept across recreation through the saved instance state.
 */
package com.caltabex.hint.mealsummary.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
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
import com.caltabex.hint.common.CommonEventsTracker
import com.caltabex.hint.common.Utils
import com.caltabex.hint.common.ui.AccessTokenExtensions.runIfAuthenticated
import com.caltabex.hint.home.ui.HomeActivity
import com.caltabex.hint.log.landing.ui.FoodLogEntryDateValidator
import com.caltabex.hint.log.landing.ui.LogLandingActivity
import com.caltabex.hint.log.landing.ui.details.FoodDetailsActivity
import com.caltabex.hint.log.landing.ui.details.NutritionInfoPieChartBuilder
import com.caltabex.hint.log.landing.ui.details.model.FoodDetailsCartModel
import com.caltabex.hint.log.server.model.MealType
import com.caltabex.hint.log.suggestions.RecipeSuggestionViewHolder
import com.caltabex.hint.log.suggestions.SuggestionDetailsClickedListener
import com.caltabex.hint.log.suggestions.model.RecipeSuggestionUiModel
import com.github.mikephil.charting.charts.PieChart
import com.google.android.material.datepicker.CalendarConstraints
import com.google.android.material.datepicker.MaterialDatePicker
import java.util.Calendar
import java.util.TimeZone

class MealSummaryActivity : AppCompatActivity() {

    /**
     * Created in onCreate and always used through safe calls, so any use before then does nothing
     * instead of throwing.
     */
    private var viewModel: MealSummaryViewModel? = null
    /**
     * Epoch milliseconds of the day shown. It starts at the current time, may be replaced by the
     * saved value in onCreate, and afterwards changes only inside setSelectedDate.
     */
    private var currentChosenDate = System.currentTimeMillis()

    private var mealType: String = ""

    private var date: String = ""

    /**
     * Set to true just before opening the edit or log-food screen, so the next onPostResume clears
     * it and reloads the same day with whatever the user changed there.
     */
    private var refreshAgain: Boolean = false

    /**
     * One shared listener is passed to every recipe view holder. A recipe tap opens
     * FoodDetailsActivity with a cart model built from that recipe and null as its second
     * argument.
     */
    private val recipeDetailsListener = object : SuggestionDetailsClickedListener {
        override fun recipeDetailsClicked(
            recipeSuggestionUiModel: RecipeSuggestionUiModel,
            clickedView: View,
            imageUrl: String,
            foodTitle: String,
            mealType: MealType?
        ) {
            FoodDetailsActivity.launchFoodDetails(
                this@MealSummaryActivity,
                FoodDetailsCartModel(recipeSuggestionUiModel, null),
                clickedView,
                imageUrl,
                foodTitle
            )
        }

        override fun mealDetailsClicked(mealId: Long, clickedView: View, imageUrl: String, foodTitle: String) {

        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_meal_summary)
        // On a first launch savedInstanceState is null, so the date stays at the current time.
        currentChosenDate = savedInstanceState?.getLong("currentChosenDate", currentChosenDate) ?: currentChosenDate
        viewModel = ViewModelProvider(this).get(MealSummaryViewModel::class.java)
        // Without a meal type extra, onCreate returns after setting the layout, so no observers,
        // click listeners or fetch are ever set up.
        val mealType = intent.getSerializableExtra(EXTRA_MEAL_TYPE) as MealType? ?: return
        // Any non-null error replaces whatever is showing with the no-data state and hides the
        // edit button and spinner.
        viewModel?.mealSummaryErrorLiveData?.observe(this) {
            it ?: return@observe
            findViewById<TextView>(R.id.activity_meal_summary_edit).visibility = View.GONE
            findViewById<ProgressBar>(R.id.meal_summary_loading).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.activity_meal_summary_no_data_container).visibility =
                View.VISIBLE
            findViewById<ScrollView>(R.id.activity_meal_summary_container).visibility =
                View.GONE
        }
        findViewById<TextView>(R.id.activity_meal_summary_edit).setOnClickListener {
            // Editing is only possible once a summary with a non-null recipe list has loaded. The
            // list is copied into an ArrayList for the edit screen.
            viewModel?.mealSummaryLiveData?.value?.recipes?.let {
                refreshAgain = true
                EditMealSummaryActivity.launchActivity(this, mealType, currentChosenDate, ArrayList(it))
            }
        }
        findViewById<TextView>(R.id.activity_meal_summary_no_data_desc).text =
            getString(R.string.no_meal_summary_data, mealType.type)
        findViewById<ImageView>(R.id.activity_meal_summary_no_data_image).setImageResource(
            getNoLogImageId(
                mealType
            )
        )
        // The spinner is hidden before the null check, so a null summary leaves the views as
        // setSelectedDate left them: content and no-data both hidden.
        viewModel?.mealSummaryLiveData?.observe(this) {
            findViewById<ProgressBar>(R.id.meal_summary_loading).visibility = View.GONE
            it ?: return@observe
            // Only the "default" unit entry is read. If it is missing, the totals and pie chart
            // are not updated and neither the content nor the no-data container is made visible,
            // but the recipe list below is still rebuilt.
            val foodDetailsByUnit = it.foodDetails.foodDetailsByUnit["default"]
            if (foodDetailsByUnit != null) {
                findViewById<RelativeLayout>(R.id.activity_meal_summary_no_data_container).visibility =
                    View.GONE
                findViewById<ScrollView>(R.id.activity_meal_summary_container).visibility =
                    View.VISIBLE
                findViewById<TextView>(R.id.meal_details_total_calories).text =
                    getString(R.string.lbl_nutrition, foodDetailsByUnit.totalCalories, getString(R.string.lbl_kcal))
                findViewById<TextView>(R.id.meal_details_total_fat).text =
                    getString(R.string.lbl_nutrition, foodDetailsByUnit.fat, getString(R.string.lbl_gram))
                findViewById<TextView>(R.id.meal_details_total_protetin).text =
                    getString(R.string.lbl_nutrition, foodDetailsByUnit.protein, getString(R.string.lbl_gram))
                findViewById<TextView>(R.id.meal_details_total_carbs).text =
                    getString(R.string.lbl_nutrition, foodDetailsByUnit.carbs, getString(R.string.lbl_gram))
                findViewById<TextView>(R.id.meal_details_total_cholesterol).text =
                    getString(R.string.lbl_nutrition, foodDetailsByUnit.cholesterol, getString(R.string.lbl_milli_gram))
                findViewById<TextView>(R.id.meal_details_total_saturated_fat).text =
                    getString(R.string.lbl_nutrition, foodDetailsByUnit.saturatedFat, getString(R.string.lbl_gram))
                findViewById<TextView>(R.id.meal_details_total_mono_unsaturated_fat).text = getString(
                    R.string.lbl_nutrition,
                    foodDetailsByUnit.monounsaturatedFat,
                    getString(R.string.lbl_gram)
                )
                findViewById<TextView>(R.id.meal_details_total_poly_unsaturated_fat).text = getString(
                    R.string.lbl_nutrition,
                    foodDetailsByUnit.unsaturatedFat,
                    getString(R.string.lbl_gram)
                )
                findViewById<TextView>(R.id.meal_details_total_fiber).text =
                    getString(R.string.lbl_nutrition, foodDetailsByUnit.fiber, getString(R.string.lbl_gram))
                findViewById<TextView>(R.id.meal_details_total_sugar).text =
                    getString(R.string.lbl_nutrition, foodDetailsByUnit.sugar, getString(R.string.lbl_gram))
                findViewById<TextView>(R.id.meal_details_total_sodium).text =
                    getString(R.string.lbl_nutrition, foodDetailsByUnit.sodium, getString(R.string.lbl_milli_gram))
                val pieChart = findViewById<PieChart>(R.id.meal_composition_pie_chart)
                NutritionInfoPieChartBuilder.configure(foodDetailsByUnit, pieChart)
            }
            // The edit button shows only when the recipe list is non-null and non-empty.
            findViewById<TextView>(R.id.activity_meal_summary_edit).visibility =
                if ((it.recipes.isNullOrEmpty())) View.GONE
                else View.VISIBLE
            // The container is cleared on every emission, so reloading a day or returning from
            // another screen does not append duplicate cards.
            findViewById<LinearLayout>(R.id.activity_meal_summary_content_container).removeAllViews()
            it.recipes?.forEachIndexed { index, recipe ->
                val container = findViewById<LinearLayout>(R.id.activity_meal_summary_content_container)
                val context = container.context
                // add space
                val space = Space(context)
                // The first gap is taller than the rest. With three recipes, the spacers before
                // each card are 32, 20 and 20 pixels, since minimumHeight is in pixels.
                space.minimumHeight = if (index == 0) 32 else 20
                space.setBackgroundColor(ContextCompat.getColor(context, R.color.common_background_color))
                container.addView(space)
                // add food item
                val recipeSuggestionViewHolder = RecipeSuggestionViewHolder(container, null, recipeDetailsListener, null)
                recipeSuggestionViewHolder.bind(recipe)
                container.addView(recipeSuggestionViewHolder.containerView)
            }
        }
        // From the empty state the user goes to log food for this meal type, and the refresh flag
        // reloads this day on return.
        findViewById<TextView>(R.id.activity_meal_summary_no_data_log_food).setOnClickListener {
            refreshAgain = true
            LogLandingActivity.launchActivity(this, mealType)
        }
        // First load uses the restored date or the current time.
        setSelectedDate(currentChosenDate, mealType)
        findViewById<ImageView>(R.id.activity_meal_summary_date_picker_left).setOnClickListener {
            // Calendar.add moves by calendar day, so month and year boundaries roll over. For
            // example, the day before 1 March becomes the last day of February.
            val dayBefore = Calendar.getInstance()
            dayBefore.timeInMillis = currentChosenDate
            dayBefore.add(Calendar.DATE, -1)
            setSelectedDate(dayBefore.timeInMillis, mealType)
        }
        // Moving forward needs no upper check here because setSelectedDate disables this arrow
        // while the shown day is today.
        findViewById<ImageView>(R.id.activity_meal_summary_date_picker_right).setOnClickListener {
            val dayAfter = Calendar.getInstance()
            dayAfter.timeInMillis = currentChosenDate
            dayAfter.add(Calendar.DATE, 1)
            setSelectedDate(dayAfter.timeInMillis, mealType)
        }
        findViewById<TextView>(R.id.activity_meal_summary_date).setOnClickListener {
            val builder = MaterialDatePicker.Builder.datePicker()
            val constraintsBuilder = CalendarConstraints.Builder()
            // MaterialDatePicker works in UTC milliseconds, so the local offset in effect now is
            // added to the end bound, and the offset in effect on the picked day is later
            // subtracted from the pick.
            val timeZoneOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis())
            constraintsBuilder.setEnd(System.currentTimeMillis() + timeZoneOffset)
            // Besides the end bound, each day is also checked by FoodLogEntryDateValidator before
            // it can be picked.
            constraintsBuilder.setValidator(FoodLogEntryDateValidator())
            builder.setCalendarConstraints(constraintsBuilder.build())
            val picker = builder.build()
            picker.addOnPositiveButtonClickListener {
                // A null selection is ignored. Worked example in UTC+2: picking a day returns
                // 00:00 UTC, which is 02:00 local. Subtracting 2 hours gives 00:00 local on that
                // same day.
                it ?: return@addOnPositiveButtonClickListener
                // The picker returns UTC midnight of the chosen day. Subtracting the local offset
                // in effect on that day keeps the stored date on the local day the user tapped.
                setSelectedDate(it - TimeZone.getDefault().getOffset(it), mealType)
            }
            // The picker's own toString is used as the fragment tag.
            picker.show(supportFragmentManager, picker.toString())
        }
        // The back arrow, like the system back press below, starts HomeActivity and finishes this
        // screen instead of returning to whichever screen opened it.
        findViewById<ImageView>(R.id.activity_meal_summary_back).setOnClickListener {
            HomeActivity.launchActivity(this)
            finish()
        }
    }

    /**
     * The meal type is read again from the intent because the value found in onCreate is local to
     * that method. The flag is cleared before reloading, so each return causes one refresh.
     */
    override fun onPostResume() {
        super.onPostResume()
        if (refreshAgain) {
            refreshAgain = false
            val mealType = intent.getSerializableExtra(EXTRA_MEAL_TYPE) as MealType? ?: return
            setSelectedDate(currentChosenDate, mealType)
        }
    }

    /**
     * Chooses the empty-state picture for the four listed meal types; any other MealType falls
     * back to the general diet-summary image.
     */
    private fun getNoLogImageId(mealType: MealType): Int {
        return when (mealType) {
            MealType.MEAL_TYPE_BREAKFAST -> R.drawable.ic_breakfast_no_data
            MealType.MEAL_TYPE_LUNCH -> R.drawable.ic_lunch_no_data
            MealType.MEAL_TYPE_SNACK -> R.drawable.ic_snacks_no_data
            MealType.MEAL_TYPE_DINNER -> R.drawable.ic_dinner_no_data
            else -> R.drawable.ic_diet_summary_no_data
        }
    }

    /**
     * The parameter shadows the field, so this. is needed to store it. Each call first shows only
     * the spinner, then updates the arrow and date label and starts the fetch. The result arrives
     * later through the observers set in onCreate.
     */
    internal fun setSelectedDate(currentChosenDate: Long, mealType: MealType) {
        findViewById<ProgressBar>(R.id.meal_summary_loading).visibility = View.VISIBLE
        findViewById<TextView>(R.id.activity_meal_summary_edit).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.activity_meal_summary_no_data_container).visibility = View.GONE
        findViewById<ScrollView>(R.id.activity_meal_summary_container).visibility = View.GONE
        this.currentChosenDate = currentChosenDate
        // The forward arrow is disabled only while the chosen day is today, which keeps arrow
        // navigation from reaching future days.
        findViewById<ImageView>(R.id.activity_meal_summary_date_picker_right).isEnabled = !Utils.isToday(currentChosenDate)
        findViewById<TextView>(R.id.activity_meal_summary_date).text = Utils.getFoodLogDateString(this, currentChosenDate)
        // The fetch runs only when the authentication extension invokes the block, passing the
        // value it supplies. Otherwise the screen stays in the loading state.
        runIfAuthenticated { viewModel?.getMealSummary(Utils.getLongDateInServerFormat(currentChosenDate), mealType, it) }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The key must match the one read in onCreate, or the chosen day is lost on recreation.
        outState.putLong("currentChosenDate", currentChosenDate)
    }

    override fun onResume() {
        super.onResume()
        // An analytics event is logged on every resume, including returns from the edit and log
        // screens. If the meal type extra is missing, onResume returns before logging.
        CommonEventsTracker.logCustomEvent(
            this, eventName = "meal_summary_screen_viewed",
            eventParams = mapOf(
                "meal_type" to (intent.getSerializableExtra(EXTRA_MEAL_TYPE) ?: return).toString(),
                "date" to Utils.getLongDateInServerFormat(currentChosenDate).toString()
            )
        )
    }

    override fun onBackPressed() {
        HomeActivity.launchActivity(this)
        finish()
    }

    companion object {
        private const val EXTRA_MEAL_TYPE = "EXTRA_MEAL_TYPE"

        /**
         * The MealType goes in as a serializable extra under EXTRA_MEAL_TYPE, which onCreate,
         * onPostResume and onResume all read back.
         */
        fun launchActivity(context: Context, mealType: MealType) {
            val intent = Intent(context, MealSummaryActivity::class.java)
            intent.putExtra(EXTRA_MEAL_TYPE, mealType)
            context.startActivity(intent)
        }
    }
}
