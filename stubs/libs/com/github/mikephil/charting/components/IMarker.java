// Stand-in for MPAndroidChart 3.1 (com.github.mikephil.charting.components.IMarker), which no registry serves.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

public interface IMarker {
    /** Called by a chart for a highlighted value; the stand-in charts never highlight. */
    void refreshContent(Entry e, Highlight highlight);
}
