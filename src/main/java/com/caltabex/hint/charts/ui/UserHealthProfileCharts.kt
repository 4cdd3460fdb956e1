/*
 * Shows a fragment with four line charts of a user's glucose, blood pressure and lipid readings.
 * On view creation it shows a spinner, hides the chart container, observes the manager's error and
 * profile LiveData, then requests the profile with the token given to runIfAuthenticated's block.
 * Each profile arrival posts one cached runnable on the spinner view two seconds later, which
 * reveals the charts and fills them; an error hides the spinner and shows a toast. onStop removes
 * that pending runnable, and renderChart gives every chart the same styling, marker, legend and
 * dd/MM date axis.
 */
package com.caltabex.hint.charts.ui

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.caltabex.hint.R
import com.caltabex.hint.charts.server.HealthProfileApiManager
import com.caltabex.hint.charts.ui.model.HealthProfileData
import com.caltabex.hint.common.ui.AccessTokenExtensions.runIfAuthenticated
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.formatter.ValueFormatter
import com.github.mikephil.charting.utils.ColorTemplate

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class UserHealthProfileCharts : Fragment() {
    /**
     * Each fragment instance owns its own manager, so the LiveData it observes lives as long as
     * the fragment, not the view.
     */
    private val healthProfileApiManager = HealthProfileApiManager()
    /**
     * Built on the first profile emission and reused afterwards; onStop needs this same instance
     * to cancel the pending post.
     */
    private var loadDataDebugRunnable: Runnable? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView: View = inflater.inflate(R.layout.fragment_user_charts, container, false)
        // With ADJUST_RESIZE the window shrinks when the soft keyboard opens instead of panning;
        // it is set on the host activity's window.
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Start in the loading state: spinner visible, charts hidden until the delayed runnable
        // swaps them.
        requireView().findViewById<ProgressBar>(R.id.user_health_profile_loading)
            .visibility = View.VISIBLE
        requireView().findViewById<ScrollView>(R.id.user_profile_charts_container).visibility = View.GONE
        // Observed with viewLifecycleOwner so callbacks stop when the view is destroyed; the null
        // posted at the start of every request is ignored, and any non-null message leads to
        // closeOnError.
        healthProfileApiManager.errorLiveData.observe(viewLifecycleOwner) { errorMessage: String? ->
            errorMessage?.let {
                closeOnError()
            }
        }
        // Posting on the spinner view runs the runnable on that view's handler; with the 2000 ms
        // delay, charts appear two seconds after the profile arrives.
        healthProfileApiManager.healthProfileResponseLiveData.observe(viewLifecycleOwner) { healthProfile: HealthProfileData? ->
            requireView()
                .findViewById<ProgressBar>(R.id.user_health_profile_loading)
                // Fake data loading
                .postDelayed(getLoadDataDebugRunnable(healthProfile), 2000)
        }
        // With no context attached, no request is made and the error path runs instead.
        if (context != null) {
            runIfAuthenticated { userToken: String ->
                this.healthProfileApiManager.getUserHealthProfile(
                    token = userToken,
                )
            }
        } else {
            closeOnError()
        }
    }

    /**
     * Lazily builds the runnable once: it captures the data passed on the first call, and every
     * later call returns that same instance regardless of its argument.
     */
    private fun getLoadDataDebugRunnable(data: HealthProfileData?): Runnable? {
        if (loadDataDebugRunnable == null) {
            loadDataDebugRunnable = Runnable {
                // A null profile leaves the spinner showing and the charts hidden.
                if(data!=null) {
                    requireView().findViewById<ScrollView>(R.id.user_profile_charts_container).visibility = View.VISIBLE
                    requireView().findViewById<ProgressBar>(R.id.user_health_profile_loading)
                        .visibility = View.GONE
                    loadDiabetesData(data)
                    loadBloodPressureData(data)
                    loadLipidProfileData(data)
                }
            }
        }
        return loadDataDebugRunnable
    }

    /**
     * Hides only the spinner; the chart container stays hidden, so the screen is left blank apart
     * from a short toast with the generic error string.
     */
    private fun closeOnError() {
        this.requireView().findViewById<ProgressBar>(R.id.user_health_profile_loading).visibility = View.GONE
        Toast.makeText(
            context,
            R.string.generic_error, Toast.LENGTH_SHORT
        ).show()
    }

    /**
     * Splits lipids across two charts: total, LDL and HDL cholesterol share one, triglycerides get
     * their own; every line has its own colour and no point circles.
     */
    private fun loadLipidProfileData(healthProfileData: HealthProfileData) {

        val triglyceridesDataSet = LineDataSet(healthProfileData.triGlycerides, "Triglycerides")
        val totalCholesterolDataSet = LineDataSet(healthProfileData.totalCholesterol, "Total")
        val LDLCholesterolDataSet = LineDataSet(healthProfileData.ldlCholesterol, "LDL")
        val HDLCholesterolDataSet = LineDataSet(healthProfileData.hdlCholesterol, "HDL")

        triglyceridesDataSet.color = Color.BLUE
        triglyceridesDataSet.setDrawCircleHole(false)
        triglyceridesDataSet.setDrawCircles(false)

        totalCholesterolDataSet.color = Color.MAGENTA
        totalCholesterolDataSet.setDrawCircleHole(false)
        totalCholesterolDataSet.setDrawCircles(false)

        LDLCholesterolDataSet.color = Color.CYAN
        LDLCholesterolDataSet.setDrawCircleHole(false)
        LDLCholesterolDataSet.setDrawCircles(false)


        HDLCholesterolDataSet.color = Color.DKGRAY
        HDLCholesterolDataSet.setDrawCircleHole(false)
        HDLCholesterolDataSet.setDrawCircles(false)

        val cholesterolLineData = LineData(totalCholesterolDataSet, LDLCholesterolDataSet, HDLCholesterolDataSet)

        val triglyceridesLineData = LineData(triglyceridesDataSet)

        val cholesterolChartView = requireView().findViewById<LineChart>(R.id.cholesterolChartView)
        val triglyceridesChartView = requireView().findViewById<LineChart>(R.id.triglyceridesChartView)
        renderChart(cholesterolChartView, cholesterolLineData)
        renderChart(triglyceridesChartView, triglyceridesLineData)

    }


    /**
     * Plots systolic and diastolic series together on bpChartView, in blue and magenta.
     */
    private fun loadBloodPressureData(healthProfileData: HealthProfileData) {
        val systolicDataSet = LineDataSet(healthProfileData.systolicValues, "Systolic")
        val diastolicDataSet = LineDataSet(healthProfileData.diastolicValues, "Diastolic")

        systolicDataSet.color = Color.BLUE
        systolicDataSet.setDrawCircleHole(false)
        systolicDataSet.setDrawCircles(false)

        diastolicDataSet.color = Color.MAGENTA
        diastolicDataSet.setDrawCircleHole(false)
        diastolicDataSet.setDrawCircles(false)


        val lineData = LineData(systolicDataSet, diastolicDataSet)
        val bpChartView = requireView().findViewById<LineChart>(R.id.bpChartView)
        renderChart(bpChartView, lineData)
    }

    /**
     * Fasting and random glucose share diabetesChartView, in the same blue and magenta scheme as
     * blood pressure.
     */
    private fun loadDiabetesData(healthProfileData: HealthProfileData) {
        val fastingDataSet = LineDataSet(healthProfileData.fastingValues, "Fasting Plasma Glucose")
        val randomDataSet = LineDataSet(healthProfileData.randomValues, "Random Plasma Glucose")

        fastingDataSet.color = Color.BLUE
        fastingDataSet.setDrawCircleHole(false)
        fastingDataSet.setDrawCircles(false)

        randomDataSet.color = Color.MAGENTA
        randomDataSet.setDrawCircleHole(false)
        randomDataSet.setDrawCircles(false)

        val lineData = LineData(fastingDataSet, randomDataSet)
        val diabetesChartView = requireView().findViewById<LineChart>(R.id.diabetesChartView)
        renderChart(diabetesChartView, lineData)
    }

    /**
     * Applies the shared look to a chart once its data is set: marker, dragging and pinch zoom,
     * bottom legend, no right axis, a date x-axis and a y-axis starting at zero, then animates the
     * lines in over 1500 ms.
     */
    private fun renderChart(lineChart: LineChart, lineData: LineData) {
        // Per-point value labels are turned off; the value text colour and size set further down
        // only style them.
        lineData.setDrawValues(false)
        lineChart.data = lineData
        lineChart.description.isEnabled = false

        // A new marker view is built for each chart and bound to it, inflated from
        // custom_marker_view.
        val chartHighlighterMarkerView: ChartHighlighterMarkerView =
            ChartHighlighterMarkerView(context, R.layout.custom_marker_view)
        chartHighlighterMarkerView.setChartView(lineChart)
        lineChart.marker = chartHighlighterMarkerView

        lineChart.isDragEnabled = true
        lineChart.setScaleEnabled(true)

        val legend = lineChart.legend
        legend.verticalAlignment = Legend.LegendVerticalAlignment.BOTTOM
        legend.horizontalAlignment = Legend.LegendHorizontalAlignment.CENTER
        legend.orientation = Legend.LegendOrientation.HORIZONTAL
        legend.setDrawInside(false)
        legend.form = Legend.LegendForm.LINE
        legend.formSize = 12f
        legend.textSize = 12f
        legend.xEntrySpace = 16f
        lineChart.setPinchZoom(true)

        lineData.setValueTextColor(Color.BLACK)
        lineData.setValueTextSize(12f)
        lineData.isHighlightEnabled = true


        val xAxis = lineChart.xAxis
        lineChart.axisRight.isEnabled = false
        xAxis.position = XAxis.XAxisPosition.BOTTOM
        xAxis.setCenterAxisLabels(true)
        xAxis.textColor = Color.BLACK
        xAxis.setDrawGridLinesBehindData(true)
        xAxis.labelCount = 5
        // X values are read as epoch milliseconds in the default time zone and locale: 86400000f
        // becomes Date(86400000L), shown as 02/01 where that zone is UTC.
        xAxis.valueFormatter = object : ValueFormatter() {
            override fun getAxisLabel(value: Float, axis: AxisBase?): String {
                val dateFormat = SimpleDateFormat("dd/MM", Locale.getDefault())
                val date = Date(value.toLong())
                return dateFormat.format(date)
            }
        }

        xAxis.gridLineWidth = 1.5f
        xAxis.gridColor = Color.LTGRAY


        // The left axis carries the value scale, floored at 0 with granularity enabled so labels
        // keep to whole granularity steps.
        val yLeftAxis = lineChart.axisLeft
        yLeftAxis.textColor = ColorTemplate.getHoloBlue()
        yLeftAxis.axisMinimum = 0f
        yLeftAxis.axisMinimum = 0f
        yLeftAxis.isGranularityEnabled = true
        yLeftAxis.textColor = Color.BLACK
        yLeftAxis.setDrawGridLinesBehindData(true)
        yLeftAxis.gridColor = Color.LTGRAY
        yLeftAxis.gridLineWidth = 1.5f

        lineChart.animateX(1500)
    }

    /**
     * Removes a still-pending chart runnable so it does not run requireView after the fragment
     * stops; the cached instance itself is kept.
     */
    override fun onStop() {
        if (loadDataDebugRunnable != null) {
            requireView().findViewById<ProgressBar>(R.id.user_health_profile_loading)
                ?.removeCallbacks(loadDataDebugRunnable!!)
        }
        super.onStop()
    }

}
