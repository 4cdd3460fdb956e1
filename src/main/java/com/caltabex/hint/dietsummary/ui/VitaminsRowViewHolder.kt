/*
 * Inflates one vitamin or mineral row and fills its name, percentage, current/goal text and
 * progress bar from a NutrientUiInfo; containerView returns itemView for LayoutContainer.
 */
package com.caltabex.hint.dietsummary.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView

import com.caltabex.hint.R
import com.caltabex.hint.dietsummary.ui.model.UserNutritionInfo

import kotlinx.android.extensions.LayoutContainer

class VitaminsRowViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
    LayoutInflater.from(parent.context)
        .inflate(layout, parent, false)
), LayoutContainer  {

    override val containerView: View?
        get() = itemView

    /**
     * The percentage is shown as the raw float with a percent sign, e.g. 15.0 gives "15.0%", while
     * the bar gets it truncated to an Int, so 15.9 sets progress 15.
     */
    fun bind(nutrientUiInfo: UserNutritionInfo.NutrientUiInfo) {
        itemView.findViewById<TextView>(R.id.diet_summary_vitamins_row_name).text = nutrientUiInfo.name
        itemView.findViewById<TextView>(R.id.diet_summary_vitamins_row_percentage).text = "${nutrientUiInfo.percentageValue}%"
        itemView.findViewById<TextView>(R.id.diet_summary_vitamins_row_value).text = nutrientUiInfo.currentGoal
        itemView.findViewById<ProgressBar>(R.id.diet_summary_vitamins_row_progress).progress = nutrientUiInfo.percentageValue.toInt()
    }

    /**
     * type exposes the same layout id as the private layout constant for code outside the class.
     */
    companion object {
        @LayoutRes
        private const val layout = R.layout.diet_summary_vitamins_info_row
        const val type = layout
    }
}
