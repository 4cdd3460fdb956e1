/*
 * Shows the plans marketplace screen as a RecyclerView with two kinds of row: category headers and
 * promo lists. Callers assign `items`, and the setter either diffs the new list against the old
 * one or refreshes the whole view. getItemViewType turns each item's class into a layout id,
 * onCreateViewHolder turns that id back into a holder, and onBindViewHolder casts the item to that
 * holder's model. Only the promo-list holders receive the listener.
 */
package com.caltabex.hint.home.dashboard.ui.plans.market

import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.caltabex.hint.R
import com.caltabex.hint.common.ui.GenericDiffCallback
import com.caltabex.hint.home.dashboard.ui.plans.market.model.IPlansMarketPlaceItem
import com.caltabex.hint.home.dashboard.ui.plans.market.model.PlanPromoList
import com.caltabex.hint.home.dashboard.ui.plans.market.model.PlansCategoriesHeader
import com.caltabex.hint.home.dashboard.ui.plans.market.server.model.IPlanMarketPlaceListener
import com.caltabex.hint.home.dashboard.ui.plans.market.viewholders.PlansCategoriesHeaderHolder
import com.caltabex.hint.home.dashboard.ui.plans.market.viewholders.PlansPromoListHolder

class PlansMarketPlaceAdapter(private val planMarketPlaceListener: IPlanMarketPlaceListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

  var items: List<IPlansMarketPlaceItem>? = null
    set(newItems) {
      val oldItems = field
      // Diffing needs both lists. On the first assignment, or when either side is null, there is
      // nothing to compare, so the whole view is refreshed.
      if (oldItems != null && newItems != null) {
        // The field is set before the updates are dispatched so that getItemCount and getItem
        // already return the new list when RecyclerView reacts.
        field = newItems
        // Passing false turns off move detection, so a reordered item is reported as a removal
        // plus an insertion.
        val diffResult = DiffUtil.calculateDiff(GenericDiffCallback(oldItems, field), false)
        diffResult.dispatchUpdatesTo(this)
      } else {
        field = newItems
        notifyDataSetChanged()
      }
    }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
    // viewType is the layout id from getItemViewType. An unrecognised item gets -1 there, which
    // falls to the else branch and throws.
    return when (viewType) {
      R.layout.layout_plans_categories_header -> PlansCategoriesHeaderHolder(parent)
      R.layout.layout_plans_promo_items_list -> PlansPromoListHolder(parent, planMarketPlaceListener)
      else -> throw IllegalStateException("Not supported ViewHolder $viewType")
    }
  }

  override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

    val item = getItem(position)

    // The casts depend on getItemViewType having chosen the holder from the class of the same
    // item. A null item at this position would fail the cast.
    if (holder is PlansPromoListHolder) {
      holder.bind(item as PlanPromoList)
    } else if (holder is PlansCategoriesHeaderHolder) {
      holder.bind(item as PlansCategoriesHeader)
    }
  }

  override fun getItemCount(): Int {
    return items?.size ?: 0
  }

  override fun getItemViewType(position: Int): Int {
    val item = getItem(position)
    return when (item) {
      is PlanPromoList -> R.layout.layout_plans_promo_items_list
      is PlansCategoriesHeader -> R.layout.layout_plans_categories_header
      else -> -1
    }
  }

  /**
   * Returns null instead of throwing when the list is null or the position is outside 0 until
   * size.
   */
  private fun getItem(position: Int): IPlansMarketPlaceItem? {
    val dataData = items
    if (dataData != null && position >= 0 && position < dataData.size)
      return dataData[position]
    return null
  }
}
