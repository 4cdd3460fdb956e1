/*
 * Builds one inflated record row showing a time and an amount.
 */
package com.caltabex.hint.watersummary.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.caltabex.hint.R
import kotlinx.android.extensions.LayoutContainer

/**
 * Holds the row inside a RecyclerView.ViewHolder, but here it is created once per record and its
 * view is added straight to a LinearLayout.
 */
class WaterSummaryRowViewHolder(parent: ViewGroup) :
    RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context)
            .inflate(layout, parent, false)
    ), LayoutContainer {

    override val containerView: View?
        get() = itemView

    fun bind(time: String,
             value: String,
             hideBottomDivider: Boolean) {

        itemView.findViewById<TextView>(R.id.water_record_time).text = time
        itemView.findViewById<TextView>(R.id.water_record_value).text = value
        // Only ever hides the divider; this is enough because each row is freshly inflated.
        if (hideBottomDivider) {
            itemView.findViewById<View>(R.id.water_record_bottom_divider).visibility =
                View.INVISIBLE
        }
    }
    companion object {
        private const val layout = R.layout.layout_user_water_summary_record_section
        /**
         * Exposes the row's layout id under the name type.
         */
        const val type = layout
    }
}
