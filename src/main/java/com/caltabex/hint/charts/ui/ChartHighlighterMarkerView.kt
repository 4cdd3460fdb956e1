/*
 * Shows the highlighted chart entry's y value as the text of the marker layout's marker_text view.
 * Before the chart draws the marker, it hands the marker the selected entry through
 * refreshContent.
 */
package com.caltabex.hint.charts.ui

import android.content.Context
import android.widget.TextView
import com.caltabex.hint.R
import com.github.mikephil.charting.components.MarkerView
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.highlight.Highlight

/**
 * Shows the highlighted point's value in the marker layout's marker_text.
 */
class ChartHighlighterMarkerView(context: Context?, layoutRes: Int) : MarkerView(context, layoutRes) {

    override fun refreshContent(e: Entry?, highlight: Highlight?) {
        // A null entry, or a layout without marker_text, leaves empty text or no change. A y of
        // 12.5f shows as "12.5".
        findViewById<TextView>(R.id.marker_text)?.text = e?.y?.toString() ?: ""
        // The base MarkerView measures and lays itself out here, so this call comes after the text
        // is set and the new text's size is used.
        super.refreshContent(e, highlight)
    }
}
