/*
 * Inflates the header layout and writes the header's name into its text view on each bind. Its
 * type is the layout id, which is also the view type the adapter uses for headers.
 */
package com.caltabex.hint.home.dashboard.ui.plans.day.info

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView
import com.caltabex.hint.R
import kotlinx.android.extensions.LayoutContainer

class PlanDayInfoHeaderHolder(
  parent: ViewGroup
) : RecyclerView.ViewHolder(
  LayoutInflater.from(parent.context).inflate(layout, parent, false)
), LayoutContainer {

  private var model: PlanDayInfoHeader? = null

  /**
   * Makes the layout-container view lookups resolve against the inflated row.
   */
  override val containerView: View
    get() = itemView

  fun bind(model: PlanDayInfoHeader) {
    itemView.findViewById<TextView>(R.id.plan_day_info_header)
      .text = model.headerName
  }

  companion object {
    @LayoutRes
    private const val layout = R.layout.layout_plan_day_info_header

    const val type = layout
  }
}
