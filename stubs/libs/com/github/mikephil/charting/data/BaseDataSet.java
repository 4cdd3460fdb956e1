// Stand-in for MPAndroidChart 3.1 (com.github.mikephil.charting.data.BaseDataSet/DataSet), which no registry
// serves. Keeps the entries, label and colours; the first colour is what the placeholder chart draws.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseDataSet<T extends Entry> implements IDataSet<T> {
    private final List<T> entries;
    private final String label;
    private List<Integer> colors = new ArrayList<>(List.of(Color.rgb(140, 234, 255)));

    public BaseDataSet(List<T> entries, String label) {
        this.entries = entries != null ? entries : new ArrayList<>();
        this.label = label;
    }

    public List<T> getEntries() {
        return entries;
    }

    public String getLabel() {
        return label;
    }

    @Override
    public int getColor() {
        return colors.get(0);
    }

    public void setColor(int color) {
        colors = new ArrayList<>(List.of(color));
    }

    public List<Integer> getColors() {
        return colors;
    }

    public void setColors(List<Integer> colors) {
        this.colors = colors;
    }
}
