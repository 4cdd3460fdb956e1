// Stand-in for MPAndroidChart 3.1 (com.github.mikephil.charting.components.YAxis), which no registry serves.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
}
