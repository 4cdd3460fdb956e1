/*
 * Shows the nutrition totals of the food held in FoodDetailsViewModel, scaled to the serving
 * chosen in the cart item. Two observers, one on the cart model and one on the food details, each
 * look up the FoodDetailsByUnit for the cart's serving unit and hand it, with the cart's serving
 * size, to updateUI. Either data source can arrive first, and whichever changes last redraws the
 * values. updateUI fills every nutrient text through getNutritionValueForServingSize and sets up
 * the pie chart on its first run only.
 */
package com.caltabex.hint.log.landing.ui.details

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.caltabex.hint.R
import com.caltabex.hint.common.Utils
import com.caltabex.hint.log.landing.ui.details.model.FoodDetailsByUnit
import com.github.mikephil.charting.charts.PieChart

class FoodDetailsBasicInfoFragment: Fragment() {

    /**
     * Reset in onViewCreated so a recreated view gets its chart configured again even when the
     * fragment instance is kept.
     */
    private var chartConfigured = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.food_details_basic_info_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        chartConfigured = false
        // Scoped to the activity, so the fragment reads the same cart and food state as other
        // fragments of that activity.
        val mealDetailsViewModel = ViewModelProvider(requireActivity()).get(FoodDetailsViewModel::class.java)
        // Reads the food details' current value, so nothing is drawn until both LiveData sources
        // hold data and the selected unit exists in the map.
        mealDetailsViewModel.foodDetailsCartModelLiveData.observe(viewLifecycleOwner, { foodDetailsCartModel ->
            val selectedServingUnit = foodDetailsCartModel?.cartItem?.servingUnit
            mealDetailsViewModel.foodDetails.value?.foodDetailsByUnit?.get(selectedServingUnit)?.let {
                // The serving size falls back to 1 when the cart item or its size is null.
                updateUI(it, mealDetailsViewModel.foodDetailsCartModelLiveData.value?.cartItem?.servingSize ?: 1F)
            }
        })
        // The same lookup runs from the food-details side, so the order in which the two values
        // arrive does not matter.
        mealDetailsViewModel.foodDetails.observe(viewLifecycleOwner, { foodDetails ->
            val selectedServingUnit = mealDetailsViewModel.foodDetailsCartModelLiveData.value?.cartItem?.servingUnit
            val servingSize = mealDetailsViewModel.foodDetailsCartModelLiveData.value?.cartItem?.servingSize
            foodDetails?.foodDetailsByUnit?.let {
                it[selectedServingUnit]?.let {
                    updateUI(it, servingSize ?: 1F)
                }
            }

        })
    }

    private fun updateUI(foodDetailsByUnit: FoodDetailsByUnit?, servingSizeIn: Float) {
        // A size of zero or below is treated as 1, so a bad size shows the base serving instead of
        // zero or negative totals.
        val servingSize = if (servingSizeIn > 0) servingSizeIn else 1F
        foodDetailsByUnit?.let {
            // The serving size the per-unit values were given for; it is the divisor in scaling
            // and falls back to 1 when null.
            val originalServingSize = it.servingSize?.toFloat() ?: 1F
            // Each nutrient uses the lbl_nutrition format with the scaled value and a unit label:
            // kcal, gram or milligram.
            requireView().findViewById<TextView>(R.id.meal_details_total_calories).text =
                getString(
                    R.string.lbl_nutrition,
                    getNutritionValueForServingSize(it.totalCalories, servingSize, originalServingSize),
                    getString(R.string.lbl_kcal)
                )
            requireView().findViewById<TextView>(R.id.meal_details_total_fat).text =
                getString(
                    R.string.lbl_nutrition,
                    getNutritionValueForServingSize(it.fat, servingSize, originalServingSize),
                    getString(R.string.lbl_gram)
                )
            requireView().findViewById<TextView>(R.id.meal_details_total_protetin).text =
                getString(
                    R.string.lbl_nutrition,
                    getNutritionValueForServingSize(it.protein, servingSize, originalServingSize),
                    getString(R.string.lbl_gram)
                )
            requireView().findViewById<TextView>(R.id.meal_details_total_carbs).text =
                getString(
                    R.string.lbl_nutrition,
                    getNutritionValueForServingSize(it.carbs, servingSize, originalServingSize),
                    getString(R.string.lbl_gram)
                )
            requireView().findViewById<TextView>(R.id.meal_details_total_cholesterol).text =
                getString(
                    R.string.lbl_nutrition,
                    getNutritionValueForServingSize(it.cholesterol, servingSize, originalServingSize),
                    getString(R.string.lbl_milli_gram)
                )
            requireView().findViewById<TextView>(R.id.meal_details_total_saturated_fat).text =
                getString(
                    R.string.lbl_nutrition,
                    getNutritionValueForServingSize(it.saturatedFat, servingSize, originalServingSize),
                    getString(R.string.lbl_gram)
                )
            requireView().findViewById<TextView>(R.id.meal_details_total_mono_unsaturated_fat).text =
                getString(
                    R.string.lbl_nutrition,
                    getNutritionValueForServingSize(it.monounsaturatedFat, servingSize, originalServingSize),
                    getString(R.string.lbl_gram)
                )
            requireView().findViewById<TextView>(R.id.meal_details_total_poly_unsaturated_fat).text =
                getString(
                    R.string.lbl_nutrition,
                    getNutritionValueForServingSize(it.unsaturatedFat, servingSize, originalServingSize),
                    getString(R.string.lbl_gram)
                )
            requireView().findViewById<TextView>(R.id.meal_details_total_fiber).text =
                getString(
                    R.string.lbl_nutrition,
                    getNutritionValueForServingSize(it.fiber, servingSize, originalServingSize),
                    getString(R.string.lbl_gram)
                )
            requireView().findViewById<TextView>(R.id.meal_details_total_sugar).text =
                getString(
                    R.string.lbl_nutrition,
                    getNutritionValueForServingSize(it.sugar, servingSize, originalServingSize),
                    getString(R.string.lbl_gram)
                )
            // Sodium is nullable, unlike the fields above; when it is missing, "--" is shown in
            // place of a number.
            requireView().findViewById<TextView>(R.id.meal_details_total_sodium).text =
                getString(
                    R.string.lbl_nutrition,
                    it.sodium?.let {
                        getNutritionValueForServingSize(it, servingSize, originalServingSize)
                    } ?: "--",
                    getString(R.string.lbl_milli_gram)
                )
            // The pie chart is configured only once per view from the first data.
            // Later serving changes leave it as it was.
            if (!chartConfigured){
                chartConfigured = true
                NutritionInfoPieChartBuilder.configure(it, requireView().findViewById<PieChart>(R.id.meal_composition_pie_chart))
            }
        }
    }

    /**
     * Scales a per-unit value linearly. Value "200" with an original serving of 100 and a chosen
     * serving of 150 gives 150 × (200 / 100) = 300.0, shown as "300.0" because Float.toString
     * keeps the decimal.
     */
    private fun getNutritionValueForServingSize(
        value: String,
        servingSize: Float,
        originalServingSize: Float
    ): String {
        val parsedValue = Utils.toLocaleFloat(value)
        return (servingSize * (parsedValue / originalServingSize)).toString()
    }

}
