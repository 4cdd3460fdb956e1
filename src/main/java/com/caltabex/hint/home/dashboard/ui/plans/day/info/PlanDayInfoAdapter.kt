/*
 * Shows a day plan's info list of headers, do's-and-don'ts rows and tip rows in one RecyclerView.
 * setItem hands the list to ListAdapter, which diffs it through DIFF_CALLBACK. getItemViewType
 * maps each item class to a view type, onCreateViewHolder maps that type to a holder, and
 * onBindViewHolder casts the item by holder class, so these three mappings must change together.
 */
package com.caltabex.hint.home.dashboard.ui.plans.day.info

import android.view.ViewGroup
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.brandongogetap.stickyheaders.exposed.StickyHeaderHandler
import com.caltabex.hint.R

class PlanDayInfoAdapter :
  ListAdapter<IPlanDayInfoItem, RecyclerView.ViewHolder>(DIFF_CALLBACK), StickyHeaderHandler {

  fun setItem(items: List<IPlanDayInfoItem>) {
    submitList(items)
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
    return when (viewType) {
      R.layout.layout_plan_day_info_header -> PlanDayInfoHeaderHolder(parent)
      R.layout.layout_plan_dos_donts_item -> PlanDayDosDontsHolder(parent)
      PlanDayTipsHolder.type -> PlanDayTipsHolder(parent)
      else -> error("Not supported ViewHolder $viewType")
    }
  }

  override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
    val item = getItem(position)
    when (holder) {
      is PlanDayInfoHeaderHolder -> holder.bind(item as PlanDayInfoHeader)
      is PlanDayDosDontsHolder -> holder.bind(item as PlanDayInfoDosDontsItem)
      is PlanDayTipsHolder -> holder.bind(item as PlanDayInfoTipsItem)
    }
  }

  /**
   * Any other item class yields -1, which onCreateViewHolder rejects with an error.
   */
  override fun getItemViewType(position: Int): Int {
    return when (getItem(position)) {
      is PlanDayInfoHeader -> R.layout.layout_plan_day_info_header
      is PlanDayInfoDosDontsItem -> R.layout.layout_plan_dos_donts_item
      is PlanDayInfoTipsItem -> PlanDayTipsHolder.type
      else -> -1
    }
  }

  /**
   * The sticky-header handler reads the same list the adapter currently shows, so positions it
   * works with match the bound rows.
   */
  override fun getAdapterData(): MutableList<*> {
    return currentList
  }
}
