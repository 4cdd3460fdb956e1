/*
 * Horizontal list adapter for the plans row that renders only plans of type LARGE through
 * PlansLargeTypeViewHolder. The view type is the layout resource id, and any item that is null or
 * of another type yields -1, which onCreateViewHolder rejects by throwing.
 */
package com.caltabex.hint.home.dashboard.ui.plans.tiers.details

import android.view.ViewGroup

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import com.caltabex.hint.R
import com.caltabex.hint.common.ui.GenericDiffCallback
import com.caltabex.hint.home.dashboard.ui.plans.market.model.PlanUiModel
import com.caltabex.hint.home.dashboard.ui.plans.market.server.model.IPlanMarketPlaceListener
import com.caltabex.hint.home.dashboard.ui.plans.market.viewholders.PlansLargeTypeViewHolder

class SubscriptionTierDetailsInstantPlansListAdapter(
    private val planMarketPlaceListener: IPlanMarketPlaceListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var items : List<PlanUiModel?>? = null
        set(value) {
            val oldValue = field
            // Any update between two non-null lists is diffed without move detection on the
            // calling thread; a first set or a clear redraws everything.
            if(oldValue != null && value != null) {
                field = value
                // The casts treat both lists as free of nulls, matching getItemViewType, which
                // already requires every shown item to be a non-null LARGE plan.
                val diff = DiffUtil.calculateDiff(
                    GenericDiffCallback(
                        oldValue as List<PlanUiModel>,
                        field as List<PlanUiModel>
                    ),
                    false
                )
                diff.dispatchUpdatesTo(this)
            } else {
                field = value
                notifyDataSetChanged()
            }
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when(viewType) {
            R.layout.layout_plans_large_promo_item -> {
                PlansLargeTypeViewHolder(parent, planMarketPlaceListener)
            }
            else -> {
                throw IllegalStateException("Not supported ViewHolder $viewType")
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = getItem(position)
        when (holder) {
            is PlansLargeTypeViewHolder -> holder.bind(item as PlanUiModel)
        }
    }

    override fun getItemCount(): Int {
        return items?.size ?: 0
    }

    override fun getItemViewType(position: Int): Int {
        val item = getItem(position)
        return when(item?.type) {
            "LARGE" -> R.layout.layout_plans_large_promo_item
            else -> -1
        }
    }

    /**
     * getItemCount is 0 while items is null, so RecyclerView only calls this with a valid index
     * into a non-null list.
     */
    private fun getItem(position: Int): PlanUiModel? {
        return items?.get(position)
    }
}
