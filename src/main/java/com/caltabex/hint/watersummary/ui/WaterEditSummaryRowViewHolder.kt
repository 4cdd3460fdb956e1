/*
 * Inflates one water record row, shows its time and value text, and reports checkbox changes
 * together with the bound log id to the listener. EditWaterSummaryActivity creates a new holder
 * for each row and adds containerView straight into a LinearLayout, outside any RecyclerView.
 */
package com.caltabex.hint.watersummary.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.caltabex.hint.R
import kotlinx.android.extensions.LayoutContainer

class WaterEditSummaryRowViewHolder(
    parent: ViewGroup,
    listener: WaterSummaryEditListener?
) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(layout, parent, false)), LayoutContainer {

    companion object {
        private val layout = R.layout.water_edit_item_layout
        @JvmField
        val type = R.layout.water_edit_item_layout
    }

    override val containerView: View?
        get() = itemView

    private var logId = 0

    init {
        // A tap anywhere on the row toggles the box and reports its new state. logId is read at
        // click time, so it reflects the most recent bind.
        itemView.setOnClickListener {
            itemView.findViewById<CheckBox>(R.id.edit_meal_summary_check_box).toggle()
            listener?.onWaterLogSelected(logId, itemView.findViewById<CheckBox>(R.id.edit_meal_summary_check_box).isChecked)
        }
    }
    fun bind(time: String, value: String,  hideBottomDivider: Boolean, isSelected: Boolean, logId: Int) {
        // Setting isChecked here does not notify the listener, because the listener hangs on the
        // row's click and not on the checkbox.
        this.logId = logId
        itemView.findViewById<CheckBox>(R.id.edit_meal_summary_check_box).isChecked = isSelected
        itemView.findViewById<TextView>(R.id.water_record_time).text = time
        itemView.findViewById<TextView>(R.id.water_record_value).text = value

        // INVISIBLE keeps the divider's space, so the last row stays the same height as the
        // others.
        if(hideBottomDivider) {
            itemView.findViewById<View>(R.id.water_record_bottom_divider).visibility = View.INVISIBLE
        }
    }
}
