// Stand-in for MPAndroidChart 3.1 (com.github.mikephil.charting.charts.Chart), which no registry serves.
// A plain View that keeps what is set on it and, once it has data, draws one filled rectangle in the colour
// of the first data set instead of a chart.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.IMarker;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.ChartData;

public abstract class Chart<T extends ChartData<?>> extends ViewGroup {
    private final Paint placeholderPaint = new Paint();
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private T data;
    private IMarker marker;
    private float dragDecelerationFrictionCoef = 0.9f;
    private boolean highlightPerTapEnabled = true;

    public Chart(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public Chart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }

    /**
     * Child views are not laid out here, unlike MPAndroidChart, whose Chart lays out each child.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // When data is null this stub draws nothing, where MPAndroidChart draws its no-data text
        // instead.
        if (data != null && !data.getDataSets().isEmpty()) {
            placeholderPaint.setColor(data.getDataSets().get(0).getColor());
            canvas.drawRect(0, 0, getWidth(), getHeight(), placeholderPaint);
        }
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
        invalidate();
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public IMarker getMarker() {
        return marker;
    }

    public void setMarker(IMarker marker) {
        this.marker = marker;
    }

    public float getDragDecelerationFrictionCoef() {
        return dragDecelerationFrictionCoef;
    }

    public void setDragDecelerationFrictionCoef(float newValue) {
        dragDecelerationFrictionCoef = newValue;
    }

    public boolean isHighlightPerTapEnabled() {
        return highlightPerTapEnabled;
    }

    public void setHighlightPerTapEnabled(boolean enabled) {
        highlightPerTapEnabled = enabled;
    }

    /** No animation: the placeholder is drawn at once. */
    public void animateX(int durationMillis) {
        invalidate();
    }

    /** No animation: the placeholder is drawn at once. */
    public void animateY(int durationMillis, Easing.EasingFunction easing) {
        invalidate();
    }
}
