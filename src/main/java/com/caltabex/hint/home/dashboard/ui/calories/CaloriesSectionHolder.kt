/*
 * Turns a CaloriesSection into a line chart inside a recycled list row. bind converts each map
 * entry into a chart point and styles one cubic line data set. renderChart then attaches that set
 * to the chart, removes default decorations, hides both y axes, labels the bottom x axis with
 * short day names and animates the line.
 */
package com.caltabex.hint.home.dashboard.ui.calories

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.caltabex.hint.R
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.formatter.ValueFormatter

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.layout_user_home_calories_section.view.*

class CaloriesSectionHolder(parent: ViewGroup) :
    RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(layout, parent, false)
    ), LayoutContainer {
    companion object {
        private const val layout: Int = R.layout.layout_user_home_calories_section
        /**
         * The layout id is also used as the adapter view type.
         */
        const val type = layout
    }

    override val containerView: View?
        get() = itemView

    fun bind(model: CaloriesSection) {

        var values: MutableList<Entry> = arrayListOf()
        model.calorieValues.entries.forEach{
            // The key becomes x and the value becomes y; the axis formatter reads x back as
            // milliseconds, and for values between 2^40 and 2^41 a Float steps by 131072 ms.
            values.add(Entry(it.key.toFloat(), it.value.toFloat()))
        }

        // The label is empty because renderChart turns the legend off.
        val set1 = LineDataSet(values, "")
        set1.color = ContextCompat.getColor(itemView.context, R.color.colorPrimary)
        set1.mode = LineDataSet.Mode.CUBIC_BEZIER
        set1.setDrawCircleHole(false)
        set1.setDrawCircles(true)

        // create a data object with the data sets
        val data = LineData(set1)
        renderChart(itemView.homeCaloriesChartView, data)
    }

    private fun renderChart(lineChart: LineChart, data: LineData) {
        //disabling default text rendering on chart
        data.setDrawValues(false)

        // Styling set after this still takes effect, since animateX at the end redraws the chart.
        lineChart.data = data
        //disabling chart's default styles
        lineChart.description.isEnabled = false
        lineChart.isDragEnabled = false
        lineChart.setScaleEnabled(false)
        lineChart.legend.isEnabled = false
        lineChart.setPinchZoom(false)
        data.setValueTextColor(Color.TRANSPARENT)
        data.isHighlightEnabled = false

        val xAxis = lineChart.xAxis
        val yAxisRight = lineChart.axisRight

        //disabling axis right default feature
        yAxisRight.isEnabled = false

        //setting up default x axis with labels & width
        xAxis.position = XAxis.XAxisPosition.BOTTOM
        xAxis.setCenterAxisLabels(false)
        xAxis.textColor = Color.BLACK
        xAxis.setDrawGridLinesBehindData(true)
        // Forces exactly seven evenly spaced labels across the x range, not one label per data
        // point.
        xAxis.setLabelCount(7, true)
        xAxis.setAvoidFirstLastClipping(true)
        // Each label formats x as a Date in milliseconds, using the abbreviated day name for the
        // device locale, such as "Mon"; a new SimpleDateFormat is built for every label.
        xAxis.valueFormatter = object : ValueFormatter() {
            override fun getAxisLabel(value: Float, axis: AxisBase?): String {
                var date =
                    SimpleDateFormat("EE", Locale.getDefault()).format(Date(value.toLong()))
                return date
            }
        }
        xAxis.gridLineWidth = 0.5f
        xAxis.gridColor = ContextCompat.getColor(itemView.context, R.color.home_calories_chart_grid_color)

        val yAxis = lineChart.axisLeft
        // The left axis is hidden too, so no y scale shows.
        yAxis.isEnabled = false

        //rendering chart with animation starting from left to right
        lineChart.animateX(1000)
    }
}
