/*
 * Styles an MPAndroidChart PieChart and fills it with three carbs, protein and fat slices taken
 * from the percentage strings of one FoodDetailsByUnit. The chart's look is set first, then the
 * data set, colors, value text and legend, and invalidate is called last to redraw. Labels and
 * colors come from the application context held by Hint, so no caller context is needed.
 */
package com.caltabex.hint.log.landing.ui.details

import android.graphics.Color

import androidx.core.content.ContextCompat

import com.caltabex.hint.R
import com.caltabex.hint.common.Hint
import com.caltabex.hint.common.Utils
import com.caltabex.hint.log.landing.ui.details.model.FoodDetailsByUnit
import com.github.mikephil.charting.animation.Easing
import com.github.mikephil.charting.charts.PieChart
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.data.PieDataSet
import com.github.mikephil.charting.data.PieEntry
import com.github.mikephil.charting.formatter.PercentFormatter

object NutritionInfoPieChartBuilder {

    fun configure(foodDetails: FoodDetailsByUnit, chart: PieChart) {
        // The chart shows each slice as its share of the sum of all entries. For example, inputs
        // of 2, 1 and 1 display as 50%, 25% and 25%.
        chart.setUsePercentValues(true)
        chart.description.isEnabled = false
        chart.dragDecelerationFrictionCoef = 0.95f
        chart.setDrawHoleEnabled(true)
        chart.setHoleColor(Color.WHITE)
        chart.setTransparentCircleColor(Color.WHITE)
        chart.setTransparentCircleAlpha(110)
        // The hole and the transparent circle have equal radii, so no translucent ring shows
        // around the hole.
        chart.holeRadius = 70f
        chart.transparentCircleRadius = 70f
        chart.rotationAngle = 0f
        // enable rotation of the chart by touch
        chart.isRotationEnabled = true
        chart.isHighlightPerTapEnabled = true
        chart.animateY(1500, Easing.EaseInOutQuad)
        // Slice names are not drawn on the chart; the legend set up below shows them instead.
        chart.setDrawEntryLabels(false)

        val entries = mutableListOf<PieEntry>()
        // A trailing "%" is stripped before parsing, so "45%" becomes 45. Entry order here must
        // match the color order below, because colors are applied to slices by index.
        entries.add(PieEntry(Utils.toLocaleFloat(foodDetails.carbsPercentage.replace("%", "")), Hint.applicationContext.getString(R.string.lbl_carbs_abbr)))
        entries.add(PieEntry(Utils.toLocaleFloat(foodDetails.proteinPercentage.replace("%", "")), Hint.applicationContext.getString(R.string.lbl_protein)))
        entries.add(PieEntry(Utils.toLocaleFloat(foodDetails.fatPercentage.replace("%", "")), Hint.applicationContext.getString(R.string.lbl_fat)))


        val dataSet = PieDataSet(entries, "")
        dataSet.sliceSpace = 0f
        // A zero shift keeps a tapped slice from moving outward, even though highlight on tap is
        // enabled.
        dataSet.selectionShift = 0f
        dataSet.valueLinePart1OffsetPercentage = 40f
        dataSet.valueLinePart1Length = 0.2f
        dataSet.valueLinePart2Length = 0.4f

        // The value lines are transparent, so percentages sit outside their slices with no visible
        // connector.
        dataSet.valueLineColor = ContextCompat.getColor(Hint.applicationContext, android.R.color.transparent)
        dataSet.yValuePosition = PieDataSet.ValuePosition.OUTSIDE_SLICE

        val colors = mutableListOf<Int>()
        colors.add(ContextCompat.getColor(Hint.applicationContext, R.color.carbs))
        colors.add(ContextCompat.getColor(Hint.applicationContext, R.color.protein))
        colors.add(ContextCompat.getColor(Hint.applicationContext, R.color.fat))
        dataSet.setColors(colors)
        val data = PieData(dataSet)
        data.setValueTextSize(12f)
        data.setValueTextColor(ContextCompat.getColor(Hint.applicationContext, R.color.text_color_secondary))
        // PercentFormatter gets the chart so it can add the percent sign to the values the chart
        // has already turned into percentages.
        data.setValueFormatter(PercentFormatter(chart))
        chart.data = data
        val legend: Legend = chart.legend
        legend.verticalAlignment = Legend.LegendVerticalAlignment.BOTTOM;
        legend.horizontalAlignment = Legend.LegendHorizontalAlignment.CENTER;
        legend.orientation = Legend.LegendOrientation.HORIZONTAL;
        legend.setDrawInside(false);
        legend.isEnabled = true
        legend.form = Legend.LegendForm.CIRCLE

        chart.invalidate()
    }

}
