// Stand-in for MPAndroidChart 3.1 (com.github.mikephil.charting.components.Description), which no registry serves.
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}
