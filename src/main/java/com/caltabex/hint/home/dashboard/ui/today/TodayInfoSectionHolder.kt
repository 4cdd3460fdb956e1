/*
 * Binds one dashboard row that shows today's calorie ring, carbs, protein and fat bars, per-meal
 * totals, and water and workout figures from a TodayInfoSection. It also turns taps on the row's
 * areas into TodaySectionHandler calls. Click listeners are attached once in init, when the row
 * layout is inflated. bind only copies model values into views, so it can run again each time the
 * holder is recycled.
 */
package com.caltabex.hint.home.dashboard.ui.today

import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.caltabex.hint.R
import com.caltabex.hint.log.server.model.MealType

import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.layout_user_today_info_section.view.*

class TodayInfoSectionHolder(
        parent: ViewGroup,
        private val listener: TodaySectionHandler) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.layout_user_today_info_section, parent, false)), LayoutContainer {

    // type reuses the layout resource id, which gives each distinct row layout its own value.
    companion object {
        private const val layout = R.layout.layout_user_today_info_section
        const val type = R.layout.layout_user_today_info_section
    }

    // All five nutrition containers (totals, calories, carbs, protein, fat) lead to the same diet
    // summary, while each meal container passes its own MealType. Wiring the listeners here rather
    // than in bind avoids creating new ones on every rebind.
    init {
        itemView.total_individual_progress_values_container.setOnClickListener {
            listener.launchDietSummary()
        }
        itemView.total_calories_progress_container.setOnClickListener {
            listener.launchDietSummary()
        }
        itemView.carbs_progress_values_container.setOnClickListener {
            listener.launchDietSummary()
        }
        itemView.protein_progress_values_container.setOnClickListener {
            listener.launchDietSummary()
        }
        itemView.fat_progress_values_container.setOnClickListener {
            listener.launchDietSummary()
        }
        itemView.user_today_info_breakfast_container.setOnClickListener {
            listener.launchMealSummary(MealType.MEAL_TYPE_BREAKFAST)
        }
        itemView.user_today_info_snacks_container.setOnClickListener {
            listener.launchMealSummary(MealType.MEAL_TYPE_SNACK)
        }
        itemView.user_today_info_dinner_container.setOnClickListener {
            listener.launchMealSummary(MealType.MEAL_TYPE_DINNER)
        }
        itemView.user_today_info_lunch_container.setOnClickListener {
            listener.launchMealSummary(MealType.MEAL_TYPE_LUNCH)
        }
        // Water and activity use dedicated click-handler views rather than their containers, and
        // each maps to its own summary.
        itemView.user_today_info_water_container_click_handler.setOnClickListener {
            listener.launchWaterSummary()
        }
        itemView.user_today_info_activity_container_click_handler.setOnClickListener {
            listener.launchWorkoutsSummary()
        }
    }

    // Texts come preformatted from the model. Only the macro percentages need conversion, because
    // the progress bars take whole numbers.
    fun bind(model: TodayInfoSection) {
        itemView.user_today_info_total_calories_progress.setFilledPercentage(model.caloriesConsumedPercentage)
        itemView.user_today_info_total_calories_progress_txt.text = model.caloriesCenterText
        itemView.user_today_info_carbs_progress_value.text = model.carbsConsumedText
        itemView.user_today_info_protein_progress_value.text = model.proteinConsumedText
        itemView.user_today_info_fat_progress_value.text = model.fatConsumedText
        // The animated setProgress(int, boolean) overload exists only from API 24 (N), so older
        // devices set progress directly without animation. toInt() drops any fraction, so a carbs
        // value of 67.9 percent shows as 67.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            itemView.user_today_info_carbs_progress.setProgress(model.carbsConsumedPercentage.toInt(), true)
        } else {
            itemView.user_today_info_carbs_progress.progress = model.carbsConsumedPercentage.toInt()
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            itemView.user_today_info_fat_progress.setProgress(model.fatConsumedPercentage.toInt(), true)
        } else {
            itemView.user_today_info_fat_progress.progress = model.fatConsumedPercentage.toInt()
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            itemView.user_today_info_protein_progress.setProgress(model.proteinConsumedPercentage.toInt(),true)
        } else {
            itemView.user_today_info_protein_progress.progress = model.proteinConsumedPercentage.toInt()
        }
        // Water, workout and the four meal values are plain text, with no bar to update.
        itemView.user_today_info_water_progress_value.text = model.waterConsumedText
        itemView.user_today_info_activities_progress_value.text = model.workoutBurntText
        itemView.user_today_info_breakfast_progress_value.text = model.breakfastConsumedText
        itemView.user_today_info_lunch_progress_value.text = model.lunchConsumedText
        itemView.user_today_info_snacks_progress_value.text = model.snacksConsumedText
        itemView.user_today_info_dinner_progress_value.text = model.dinnerConsumedText
    }

    // Exposes itemView as the root for LayoutContainer view lookups.
    override val containerView: View?
        get() = itemView

}
