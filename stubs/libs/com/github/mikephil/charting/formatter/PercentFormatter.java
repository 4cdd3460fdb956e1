// Stand-in for MPAndroidChart 3.1 (com.github.mikephil.charting.formatter.PercentFormatter), which no registry
// serves. The stand-in charts draw no values, so nothing calls it.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.charts.PieChart;

public class PercentFormatter extends ValueFormatter {
    private final PieChart pieChart;

    public PercentFormatter(PieChart pieChart) {
        this.pieChart = pieChart;
    }
}
