/*
 * Lists the plan cards inside one promo row, using each PlanUiModel's type string to pick a large,
 * medium or small card layout. The `items` setter works the same way as in the marketplace
 * adapter: it diffs when both the old and new lists exist and otherwise refreshes everything.
 * getItemViewType chooses a layout id, onCreateViewHolder creates the matching holder, and
 * onBindViewHolder binds the PlanUiModel. Every card holder receives the listener, which may be
 * null.
 */
package com.caltabex.hint.home.dashboard.ui.plans.market

import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.caltabex.hint.R
import com.caltabex.hint.common.ui.GenericDiffCallback
import com.caltabex.hint.home.dashboard.ui.plans.market.model.IPlansMarketPlaceItem
import com.caltabex.hint.home.dashboard.ui.plans.market.model.PlanUiModel
import com.caltabex.hint.home.dashboard.ui.plans.market.server.model.IPlanMarketPlaceListener
import com.caltabex.hint.home.dashboard.ui.plans.market.viewholders.PlansLargeTypeViewHolder
import com.caltabex.hint.home.dashboard.ui.plans.market.viewholders.PlansMediumTypeViewHolder
import com.caltabex.hint.home.dashboard.ui.plans.market.viewholders.PlansSmallTypeViewHolder

/**
 * Unlike the outer adapter, this adapter accepts a nullable listener and passes it to each holder
 * as it is.
 */
class PlansPromoListAdapter(private val planMarketPlaceListener: IPlanMarketPlaceListener?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

  var items: List<IPlansMarketPlaceItem>? = null
    set(newItems) {
      val oldItems = field
      // Without a previous and a new list there is nothing to diff, so the whole view is
      // refreshed.
      if (oldItems != null && newItems != null) {
        // The new list is assigned first so that positions read during the dispatched updates come
        // from the new data.
        field = newItems
        val diffResult = DiffUtil.calculateDiff(GenericDiffCallback(oldItems, field), false)
        diffResult.dispatchUpdatesTo(this)
      } else {
        field = newItems
        notifyDataSetChanged()
      }
    }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
    // Only these three card layouts are accepted. The -1 that getItemViewType returns for anything
    // other than a PlanUiModel ends in the exception below.
    return when (viewType) {
      R.layout.layout_plans_large_promo_item -> PlansLargeTypeViewHolder(parent, planMarketPlaceListener)
      R.layout.layout_plans_medium_promo_item -> PlansMediumTypeViewHolder(parent, planMarketPlaceListener)
      R.layout.layout_plans_small_promo_item -> PlansSmallTypeViewHolder(parent, planMarketPlaceListener)
      else -> throw IllegalStateException("Not supported ViewHolder $viewType")
    }
  }

  override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

    val item = getItem(position)

    // All three holders bind the same model type. The cast depends on getItemViewType having given
    // this position a PlanUiModel.
    if (holder is PlansLargeTypeViewHolder) {
      holder.bind(item as PlanUiModel)
    } else if (holder is PlansMediumTypeViewHolder) {
      holder.bind(item as PlanUiModel)
    } else if (holder is PlansSmallTypeViewHolder) {
      holder.bind(item as PlanUiModel)
    }
  }

  override fun getItemCount() = items?.size ?: 0

  override fun getItemViewType(position: Int): Int {
    val item = getItem(position)
    // The type must match "LARGE" or "MEDIUM" exactly. Any other value, including "large", gets
    // the small card layout.
    return if (item is PlanUiModel) {
      when (item.type) {
        "LARGE" -> R.layout.layout_plans_large_promo_item
        "MEDIUM" -> R.layout.layout_plans_medium_promo_item
        else -> R.layout.layout_plans_small_promo_item
      }
    } else {
      -1
    }
  }

  /**
   * Returns null when the list is null or the position is out of range, so the later type check
   * treats that position as an unknown item.
   */
  private fun getItem(position: Int): IPlansMarketPlaceItem? {
    val dataData = items
    if (dataData != null && position >= 0 && position < dataData.size)
      return dataData[position]
    return null
  }
}
