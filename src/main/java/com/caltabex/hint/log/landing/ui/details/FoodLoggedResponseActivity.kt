/*
 * Shows the result of logging a food: a success message with the meal type and logged date,
 * nutrient totals, and a macro pie chart. All values come from the "default" entry of the
 * FoodDetails passed as an intent extra. The meal type read there is the only state kept past
 * onCreate, and it decides what the view-summary button does. The close button just finishes the
 * activity.
 */
package com.caltabex.hint.log.landing.ui.details

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton

import com.caltabex.hint.R
import com.caltabex.hint.common.Utils
import com.caltabex.hint.log.landing.ui.details.model.FoodDetails
import com.caltabex.hint.log.server.model.MealType
import com.caltabex.hint.mealsummary.ui.MealSummaryActivity
import com.caltabex.hint.questionnaire.survey.SurveyConditionsValidationManager
import com.github.mikephil.charting.charts.PieChart

class FoodLoggedResponseActivity : AppCompatActivity() {

    companion object {
        /**
         * Callers must use this helper so the extra is stored under the same key that onCreate
         * reads back.
         */
        fun launchActivity(context: Context, foodDetails: FoodDetails) {
            val intent = Intent(context, FoodLoggedResponseActivity::class.java)
            // FoodDetails goes in as a Parcelable extra, so what onCreate receives is a rebuilt
            // instance, not the caller's object.
            intent.putExtra(FOOD_DETAILS, foodDetails)
            context.startActivity(intent)
        }

        private const val FOOD_DETAILS = "FOOD_DETAILS"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_food_logged_response)

        SurveyConditionsValidationManager.logFoodLoggedSummaryLaunch()

        // It stays null unless the extra, its "default" entry and that entry's meal type string
        // are all present. It is declared outside the blocks below because the button listener
        // reads it later.
        var mealType: MealType? = null
        val foodDetails: FoodDetails? = intent.getParcelableExtra(FOOD_DETAILS)
        foodDetails?.run {
            // Only the "default" entry is shown. If the map or that key is missing, every view
            // below keeps its layout content and the chart is left unconfigured.
            foodDetailsByUnit?.get("default")?.apply {
                mealType = mealTypeString?.run { MealType.getMealType(this) }

                // The meal type string is shown exactly as received, and the server date string is
                // passed through Utils for display.
                findViewById<TextView>(R.id.food_logged_response_success_msg).text =
                        getString(R.string.logged_successfully_title, mealTypeString, Utils.getDateFromServerFormat(loggedDateString))

                // Each nutrient row uses the same lbl_nutrition format, filled with the value and
                // its unit string. Cholesterol and sodium take the milligram unit; the rest take
                // grams.
                findViewById<TextView>(R.id.meal_details_total_calories).text = getString(R.string.lbl_nutrition, totalCalories, getString(R.string.lbl_kcal))
                findViewById<TextView>(R.id.meal_details_total_fat).text = getString(R.string.lbl_nutrition, fat, getString(R.string.lbl_gram))
                findViewById<TextView>(R.id.meal_details_total_protetin).text = getString(R.string.lbl_nutrition, protein, getString(R.string.lbl_gram))
                findViewById<TextView>(R.id.meal_details_total_carbs).text = getString(R.string.lbl_nutrition, carbs, getString(R.string.lbl_gram))
                findViewById<TextView>(R.id.meal_details_total_cholesterol).text = getString(R.string.lbl_nutrition, cholesterol, getString(R.string.lbl_milli_gram))
                findViewById<TextView>(R.id.meal_details_total_saturated_fat).text = getString(R.string.lbl_nutrition, saturatedFat, getString(R.string.lbl_gram))

                findViewById<TextView>(R.id.meal_details_total_mono_unsaturated_fat).text = getString(R.string.lbl_nutrition, monounsaturatedFat, getString(R.string.lbl_gram))

                findViewById<TextView>(R.id.meal_details_total_poly_unsaturated_fat).text = getString(R.string.lbl_nutrition, unsaturatedFat, getString(R.string.lbl_gram))

                findViewById<TextView>(R.id.meal_details_total_fiber).text = getString(R.string.lbl_nutrition, fiber, getString(R.string.lbl_gram))
                findViewById<TextView>(R.id.meal_details_total_sugar).text = getString(R.string.lbl_nutrition, sugar, getString(R.string.lbl_gram))
                findViewById<TextView>(R.id.meal_details_total_sodium).text = getString(R.string.lbl_nutrition, sodium, getString(R.string.lbl_milli_gram))

                val pieChart = findViewById<PieChart>(R.id.meal_composition_pie_chart)

                // Inside apply, this is the FoodDetailsByUnit entry, which is what the chart
                // builder reads its percentages from.
                NutritionInfoPieChartBuilder.configure(this, pieChart)
            }
        }

        findViewById<AppCompatButton>(R.id.food_logged_response_view_summary).setOnClickListener {
            // With no meal type, tapping does nothing. The qualified this is needed because inside
            // run, this is the MealType.
            mealType?.run { MealSummaryActivity.launchActivity(this@FoodLoggedResponseActivity, this) }
        }

        findViewById<AppCompatButton>(R.id.food_logged_response_close).setOnClickListener {
            finish()
        }
    }
}
