/*
 * Inflates one row layout per holder and fills in its title, subtitle and optional number from a
 * FoodDetailsRowInfo. The companion's layout id also serves as the adapter's view type, so the
 * adapter and the holder agree on a single type.
 */
package com.caltabex.hint.log.landing.ui.details.ingredients

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.caltabex.hint.R

import kotlinx.android.extensions.LayoutContainer

class FoodDetailsInfoRowViewHolder(
    parent: ViewGroup
) : RecyclerView.ViewHolder(
    LayoutInflater.from(parent.context).inflate(layout, parent, false)
), LayoutContainer {

    fun bind(model: FoodDetailsRowInfo) {
        itemView.findViewById<TextView>(R.id.food_details_row_title).text = model.title
        itemView.findViewById<TextView>(R.id.food_details_row_sub_title).text = model.subTitle
        // A null rowIndex sets the number view to GONE, so it takes no space, while a value such
        // as 3 shows "3". Visibility is set in both cases because recycled holders keep the last
        // state.
        model.rowIndex?.let {
            itemView.findViewById<TextView>(R.id.food_details_row_number).visibility = View.VISIBLE
            itemView.findViewById<TextView>(R.id.food_details_row_number).text = it.toString()
        } ?: run {
            itemView.findViewById<TextView>(R.id.food_details_row_number).visibility = View.GONE
        }
    }

    override val containerView: View?
        get() = itemView

    companion object {
        private const val layout = R.layout.food_details_info_row
        const val type = layout
    }
}
