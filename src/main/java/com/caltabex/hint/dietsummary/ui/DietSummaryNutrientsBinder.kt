/*
 * Fills the diet summary screen from a UserNutritionInfo. A null value swaps the scroll content
 * for a no-data panel; otherwise each macronutrient gets its current value, a goal label and a
 * colour, and vitamins and minerals are inflated into fixed rows. The activity must already have
 * its content view set, since every view is looked up by id on each call. bind is the single entry
 * point: it calls setTextColor and setCaloriesProgressBarColor per nutrient and then bindVitamins
 * and bindMinerals, which rebuild their rows from scratch so repeated calls replace rather than
 * add. Current and goal values arrive as numeric strings and are parsed only for the colour
 * comparisons.
 */
package com.caltabex.hint.dietsummary.ui

import android.content.res.Resources
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.caltabex.hint.R
import com.caltabex.hint.dietsummary.ui.model.UserNutritionInfo

/**
 * Holds no state of its own; everything lives in the activity's views, so it can be called again
 * whenever new data arrives.
 */
object DietSummaryNutrientsBinder {

    /**
     * Percentage below which a vitamin or mineral with some intake gets the goal_exceed progress
     * drawable; the bound is strict, so 20 itself does not qualify.
     */
    private const val MICRO_NUTRIENTS_THRESHOLD = 20

    /**
     * Shows either the data or the no-data panel, then writes every field. Both visibilities are
     * set on each path so a screen that showed one state switches cleanly to the other.
     */
    fun bind(activity: DietSummaryActivity, info: UserNutritionInfo?) {
        if(info == null) {
            activity.findViewById<ScrollView>(R.id.activity_diet_summary_container).visibility = View.GONE
            activity.findViewById<RelativeLayout>(R.id.activity_diet_summary_no_data_container).visibility = View.VISIBLE
            return
        }

        // Reverse of the null branch, needed when data arrives after an earlier null bind.
        activity.findViewById<RelativeLayout>(R.id.activity_diet_summary_no_data_container).visibility = View.GONE
        activity.findViewById<ScrollView>(R.id.activity_diet_summary_container).visibility = View.VISIBLE

        activity.findViewById<TextView>(R.id.today_info_details_current_calories).text = info.caloriesCurrent
        // The goal label is built from the lbl_nutrition_with_slash format with the goal and unit
        // as arguments; current and goal sit in separate TextViews so they can be coloured
        // together below.
        activity.findViewById<TextView>(R.id.today_info_details_total_calories).text = activity.getString(R.string.lbl_nutrition_with_slash,info.caloriesGoal,activity.getString(R.string.lbl_kcal))
        // Called after both texts are set; it parses the strings, so a non-numeric value throws
        // NumberFormatException here.
        setTextColor(info.caloriesCurrent, info.caloriesGoal, activity.findViewById<TextView>(R.id.today_info_details_current_calories), activity.findViewById<TextView>(R.id.today_info_details_total_calories), activity.resources)
        // toInt truncates, e.g. 87.9 becomes 87; ProgressBar clamps values above its max, so an
        // over-goal day shows a full bar and the colour swap below marks it.
        activity.findViewById<ProgressBar>(R.id.today_info_details_calories_progress).progress = info.caloriesPercentage.toInt()
        // Unlike the other nutrients, calories also recolour the bar, which needs both branches
        // because the drawable is replaced on each bind.
        setCaloriesProgressBarColor(info.caloriesCurrent, info.caloriesGoal, activity.findViewById<ProgressBar>(R.id.today_info_details_calories_progress), activity.resources)

        activity.findViewById<TextView>(R.id.today_info_details_current_fat).text = info.fatCurrent
        activity.findViewById<TextView>(R.id.today_info_details_total_fat).text = activity.getString(R.string.lbl_nutrition_with_slash,info.fatGoal, activity.getString(R.string.lbl_gram))
        setTextColor(info.fatCurrent, info.fatGoal, activity.findViewById<TextView>(R.id.today_info_details_current_fat), activity.findViewById<TextView>(R.id.today_info_details_total_fat), activity.resources)

        activity.findViewById<TextView>(R.id.today_info_details_current_protein).text = info.proteinCurrent
        activity.findViewById<TextView>(R.id.today_info_details_total_protein).text = activity.getString(R.string.lbl_nutrition_with_slash,info.proteinGoal, activity.getString(R.string.lbl_gram))
        setTextColor(info.proteinCurrent, info.proteinGoal, activity.findViewById<TextView>(R.id.today_info_details_current_protein), activity.findViewById<TextView>(R.id.today_info_details_total_protein), activity.resources)

        activity.findViewById<TextView>(R.id.today_info_details_current_carbs).text = info.carbsCurrent
        activity.findViewById<TextView>(R.id.today_info_details_total_carbs).text = activity.getString(R.string.lbl_nutrition_with_slash,info.carbsGoal, activity.getString(R.string.lbl_gram))
        setTextColor(info.carbsCurrent, info.carbsGoal, activity.findViewById<TextView>(R.id.today_info_details_current_carbs), activity.findViewById<TextView>(R.id.today_info_details_total_carbs), activity.resources)

        activity.findViewById<TextView>(R.id.today_info_details_current_fiber).text = info.fiberCurrent
        activity.findViewById<TextView>(R.id.today_info_details_total_fiber).text = activity.getString(R.string.lbl_nutrition_with_slash,info.fiberGoal, activity.getString(R.string.lbl_gram))
        setTextColor(info.fiberCurrent, info.fiberGoal, activity.findViewById<TextView>(R.id.today_info_details_current_fiber), activity.findViewById<TextView>(R.id.today_info_details_total_fiber), activity.resources)

        activity.findViewById<TextView>(R.id.today_info_details_current_sugar).text = info.sugarCurrent
        activity.findViewById<TextView>(R.id.today_info_details_total_sugar).text = activity.getString(R.string.lbl_nutrition_with_slash,info.sugarGoal, activity.getString(R.string.lbl_gram))
        setTextColor(info.sugarCurrent, info.sugarGoal, activity.findViewById<TextView>(R.id.today_info_details_current_sugar), activity.findViewById<TextView>(R.id.today_info_details_total_sugar), activity.resources)

        activity.findViewById<TextView>(R.id.today_info_details_current_saturated_fat).text = info.saturatedFatCurrent
        activity.findViewById<TextView>(R.id.today_info_details_total_saturated_fat).text = activity.getString(R.string.lbl_nutrition_with_slash,info.saturatedFatGoal, activity.getString(R.string.lbl_gram))
        setTextColor(info.saturatedFatCurrent, info.saturatedFatGoal, activity.findViewById<TextView>(R.id.today_info_details_current_saturated_fat), activity.findViewById<TextView>(R.id.today_info_details_total_saturated_fat), activity.resources)

        // Mono- and poly-unsaturated fat have no goal: they use the lbl_nutrition format with only
        // the current value and unit, and get no colour check.
        activity.findViewById<TextView>(R.id.today_info_details_total_mono_unsaturated_fat).text = activity.getString(R.string.lbl_nutrition,info.monoUnsaturatedFatCurrent, activity.getString(R.string.lbl_gram))

        activity.findViewById<TextView>(R.id.today_info_details_total_poly_unsaturated_fat).text = activity.getString(R.string.lbl_nutrition,info.polyUnsaturatedFatCurrent, activity.getString(R.string.lbl_gram))

        activity.findViewById<TextView>(R.id.today_info_details_current_cholesterol).text = info.cholesterolCurrent
        // Cholesterol and sodium use the milligram label instead of grams.
        activity.findViewById<TextView>(R.id.today_info_details_total_cholesterol).text = activity.getString(R.string.lbl_nutrition_with_slash,info.cholesterolGoal, activity.getString(R.string.lbl_milli_gram))

        setTextColor(info.cholesterolCurrent, info.cholesterolGoal, activity.findViewById<TextView>(R.id.today_info_details_current_cholesterol), activity.findViewById<TextView>(R.id.today_info_details_total_cholesterol), activity.resources)

        activity.findViewById<TextView>(R.id.today_info_details_current_sodium).text = info.sodiumCurrent
        activity.findViewById<TextView>(R.id.today_info_details_total_sodium).text = activity.getString(R.string.lbl_nutrition_with_slash,info.sodiumGoal ?: "--", activity.getString(R.string.lbl_milli_gram))

        setTextColor(info.sodiumCurrent, info.sodiumGoal, activity.findViewById<TextView>(R.id.today_info_details_current_sodium), activity.findViewById<TextView>(R.id.today_info_details_total_sodium), activity.resources)

        // Micronutrients are bound last; both helpers clear and re-add their rows on every call.
        bindVitamins(activity, info)
        bindMinerals(activity, info)

    }

    /**
     * Lays vitamins out three per row across five LinearLayouts. Rows are emptied first; without
     * that a second bind would append a duplicate set.
     */
    private fun bindVitamins(activity: DietSummaryActivity, info: UserNutritionInfo) {
        activity.findViewById<LinearLayout>(R.id.diet_summary_vitamins_container_row_1).removeAllViews()
        activity.findViewById<LinearLayout>(R.id.diet_summary_vitamins_container_row_2).removeAllViews()
        activity.findViewById<LinearLayout>(R.id.diet_summary_vitamins_container_row_3).removeAllViews()
        activity.findViewById<LinearLayout>(R.id.diet_summary_vitamins_container_row_4).removeAllViews()
        activity.findViewById<LinearLayout>(R.id.diet_summary_vitamins_container_row_5).removeAllViews()

        // Each row is inflated against the vitamins ConstraintLayout for layout parameters only
        // (the holder passes attachToRoot false), then attached to a row LinearLayout below.
        info.vitamins.forEachIndexed { index, nutrientUiInfo ->
            val viewHolder = VitaminsRowViewHolder(activity.findViewById<ConstraintLayout>(R.id.diet_summary_vitamins_container))
            // Every inflated row starts with the same id from its layout file; a generated id
            // makes them distinct within the activity.
            viewHolder.itemView.id = View.generateViewId()
            viewHolder.bind(nutrientUiInfo)
            // Index maps to row in groups of three: 0–2 row 1, 3–5 row 2, 6–8 row 3, 9–11 row 4,
            // and everything from 12 on goes to row 5, so index 7 lands in row 3.
            when {
                index < 3 -> {
                    activity.findViewById<LinearLayout>(R.id.diet_summary_vitamins_container_row_1).addView(viewHolder.itemView)
                }
                index in 3..5 -> {
                    activity.findViewById<LinearLayout>(R.id.diet_summary_vitamins_container_row_2).addView(viewHolder.itemView)
                }
                index in 6..8 -> {
                    activity.findViewById<LinearLayout>(R.id.diet_summary_vitamins_container_row_3).addView(viewHolder.itemView)
                }
                index in 9..11 -> {
                    activity.findViewById<LinearLayout>(R.id.diet_summary_vitamins_container_row_4).addView(viewHolder.itemView)
                }
                else -> {
                    activity.findViewById<LinearLayout>(R.id.diet_summary_vitamins_container_row_5).addView(viewHolder.itemView)
                }
            }

            // A value strictly between 0 and 20 percent gets the goal_exceed drawable: 15.0
            // switches, while 0.0 and 20.0 keep the layout's default. No reset branch is needed
            // because each row view is newly inflated.
            if(nutrientUiInfo.percentageValue > 0.0f && nutrientUiInfo.percentageValue < MICRO_NUTRIENTS_THRESHOLD) {
                viewHolder.itemView.findViewById<ProgressBar>(R.id.diet_summary_vitamins_row_progress).progressDrawable = activity.resources.getDrawable(R.drawable.progress_fill_goal_exceed)
            }
        }
    }

    /**
     * Same scheme as bindVitamins with four rows and the same row layout, which is why the
     * progress bar id carries the vitamins prefix.
     */
    private fun bindMinerals(activity: DietSummaryActivity, info: UserNutritionInfo) {
        activity.findViewById<LinearLayout>(R.id.diet_summary_minerals_container_row_1).removeAllViews()
        activity.findViewById<LinearLayout>(R.id.diet_summary_minerals_container_row_2).removeAllViews()
        activity.findViewById<LinearLayout>(R.id.diet_summary_minerals_container_row_3).removeAllViews()
        activity.findViewById<LinearLayout>(R.id.diet_summary_minerals_container_row_4).removeAllViews()

        info.minerals.forEachIndexed { index, nutrientUiInfo ->
            val viewHolder = VitaminsRowViewHolder(activity.findViewById<ConstraintLayout>(R.id.diet_summary_minerals_container))
            viewHolder.itemView.id = View.generateViewId()
            viewHolder.bind(nutrientUiInfo)
            // Placement follows bindVitamins: indices 0–2, 3–5, 6–8 and 9–11 go to rows 1 to 4.
            when {
                index < 3 -> {
                    activity.findViewById<LinearLayout>(R.id.diet_summary_minerals_container_row_1).addView(viewHolder.itemView)
                }
                index in 3..5 -> {
                    activity.findViewById<LinearLayout>(R.id.diet_summary_minerals_container_row_2).addView(viewHolder.itemView)
                }
                index in 6..8 -> {
                    activity.findViewById<LinearLayout>(R.id.diet_summary_minerals_container_row_3).addView(viewHolder.itemView)
                }
                index in 9..11 -> {
                    activity.findViewById<LinearLayout>(R.id.diet_summary_minerals_container_row_4).addView(viewHolder.itemView)
                }
            }

            if(nutrientUiInfo.percentageValue > 0.0f && nutrientUiInfo.percentageValue < MICRO_NUTRIENTS_THRESHOLD) {
                viewHolder.itemView.findViewById<ProgressBar>(R.id.diet_summary_vitamins_row_progress).progressDrawable = activity.resources.getDrawable(R.drawable.progress_fill_goal_exceed)
            }
        }
    }

    /**
     * Colours the current and goal labels for one nutrient with the exceed colour only when
     * current is strictly greater, e.g. "2100" against "2000"; equal values such as "2000" and
     * "2000" keep the primary text colour. Both strings must parse as doubles.
     */
    private fun setTextColor(current: String, goal: String, currentTextView: TextView, goalTextView: TextView, resources: Resources) {
        if(current.toDouble() > goal.toDouble()) {
            currentTextView.setTextColor(resources.getColor(R.color.percentage_view_goals_exceed, null))
            goalTextView.setTextColor(resources.getColor(R.color.percentage_view_goals_exceed, null))
        } else {
            currentTextView.setTextColor(resources.getColor(R.color.text_color_primary, null))
            goalTextView.setTextColor(resources.getColor(R.color.text_color_primary, null))
        }
    }

    /**
     * Same strict comparison as setTextColor, but it swaps the bar's drawable; the else branch
     * restores the normal calories fill after an earlier over-goal bind.
     */
    private fun setCaloriesProgressBarColor(current: String, goal: String, progressBar: ProgressBar, resources: Resources) {
        if(current.toDouble() > goal.toDouble()) {
            progressBar.progressDrawable = resources.getDrawable(R.drawable.progress_fill_goal_exceed)
        } else {
            progressBar.progressDrawable = resources.getDrawable( R.drawable.progress_fill_calories)
        }
    }

}
