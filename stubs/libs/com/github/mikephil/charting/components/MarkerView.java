// Stand-in for MPAndroidChart 3.1 (com.github.mikephil.charting.components.MarkerView), which no registry
// serves. Inflates its layout and keeps its chart; the stand-in charts never show it.
package com.github.mikephil.charting.components;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

import java.lang.ref.WeakReference;

public class MarkerView extends RelativeLayout implements IMarker {
    private WeakReference<Chart> weakChart;

    public MarkerView(Context context, int layoutResource) {
        super(context);
        // Only inflates the layout; MPAndroidChart also measures it and lays it out here.
        LayoutInflater.from(getContext()).inflate(layoutResource, this);
    }

    public void setChartView(Chart chart) {
        weakChart = new WeakReference<>(chart);
    }

    public Chart getChartView() {
        return weakChart == null ? null : weakChart.get();
    }

    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
    }
}
