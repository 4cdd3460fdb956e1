/*
 * Feeds a RecyclerView with tier-details rows and, for a pro tier with large-display plans, one
 * extra plans-list row fixed at position 2. shouldShowPlansList gates the row count, the view type
 * at each position and the index shift in getItem, so all three must change together. Setting
 * tierItem triggers no refresh, so it should be set before items or
 * plansMarketLargeDisplayTypeList, whose setters redraw. The details rows bind
 * SubscriptionSubscriptionTierDetailsItem models, while the plans row gets the large-display list
 * and both listeners.
 */
package com.caltabex.hint.home.dashboard.ui.plans.tiers.details

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import com.caltabex.hint.R
import com.caltabex.hint.common.ui.GenericDiffCallback
import com.caltabex.hint.home.dashboard.ui.plans.market.model.PlanUiModel
import com.caltabex.hint.home.dashboard.ui.plans.market.server.model.IPlanMarketPlaceListener
import com.caltabex.hint.home.dashboard.ui.plans.tiers.ISubscriptionTierItem

class SubscriptionTierDetailsAdapter(
    private val planMarketPlaceListener: IPlanMarketPlaceListener,
    private val subscriptionTierDetailsListener: ISubscriptionTierDetailsListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * When both the old and new lists are non-null and the plans row is hidden, the diff runs on the
     * calling thread without move detection; otherwise every row is redrawn.
     */
    var items : List<ISubscriptionTierDetailsItem>? = null
        set(value) {
            // The diff works on list indices, which match adapter positions only while no plans
            // row is inserted, so the other case falls back to a full redraw.
            val oldValue = field
            if(oldValue != null && value != null && !shouldShowPlansList()) {
                field = value
                val diff = DiffUtil.calculateDiff(
                    GenericDiffCallback(
                        oldValue,
                        field
                    ),
                    false
                )
                diff.dispatchUpdatesTo(this)
            } else {
                field = value
                notifyDataSetChanged()
            }
        }

    var tierItem : ISubscriptionTierItem? = null

    /**
     * Changing this list can add or remove the plans row, so every row is redrawn instead of
     * diffed.
     */
    var plansMarketLargeDisplayTypeList : List<PlanUiModel?>? = null
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    companion object {
        private const val TYPE_TIER_DETAILS_ITEM = 0
        private const val TYPE_PLANS_LIST = 1
    }
    /**
     * viewType comes from getItemViewType, so only the two constants below reach this; any other
     * value throws.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when(viewType) {
            TYPE_TIER_DETAILS_ITEM -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.layout_subscription_tier_details, parent, false)
                SubscriptionTierDetailsViewHolder(view)
            }
            TYPE_PLANS_LIST -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(
                        R.layout.layout_subscription_tier_details_instant_plans_list,
                        parent,
                        false
                    )
                SubscriptionTierDetailsInstantPlansListHolder(
                    view,
                    planMarketPlaceListener,
                    subscriptionTierDetailsListener
                )
            }
            else -> throw IllegalStateException("Not supported ViewHolder $viewType")
        }

    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when(holder.itemViewType) {
            TYPE_TIER_DETAILS_ITEM -> {
                // getItem throws unless the mapped list entry is a
                // SubscriptionSubscriptionTierDetailsItem, so other ISubscriptionTierDetailsItem
                // implementations cannot be shown.
                val model : SubscriptionSubscriptionTierDetailsItem = getItem(position)
                val tierDetailsViewHolder = holder as SubscriptionTierDetailsViewHolder
                tierDetailsViewHolder.bind(model)

            }
            TYPE_PLANS_LIST -> {
                val tierDetailsViewHolder = holder as SubscriptionTierDetailsInstantPlansListHolder
                val model = getPlanUiModelItems(position)
                tierDetailsViewHolder.bind(model)
            }
        }
    }

    /**
     * Only position 2, the plans row, gets the large-display list, with null read as empty; every
     * other position gets an empty list.
     */
    private fun getPlanUiModelItems(position: Int): List<PlanUiModel?> {
        val model : List<PlanUiModel?>
        if(position == 2) {
            model = plansMarketLargeDisplayTypeList ?: emptyList()
        } else {
            model = emptyList()
        }
        return model
    }

    /**
     * With the plans row shown and at least two details items, the count is the details count plus
     * one, e.g. 4 items give 5 rows.
     * A null list gives 0 either way.
     */
    override fun getItemCount(): Int {
        return if (shouldShowPlansList()) {
            items?.let {
                // With fewer than two items there is no position 2 to host the plans row, so none
                // is added; e.g. 1 item gives 1 row.
                return if (it.size >= 2) it.size + 1 else it.size
            } ?: 0
        } else {
            items?.size ?: 0
        }

    }

    private fun getItem(position: Int): SubscriptionSubscriptionTierDetailsItem {
        var position = position
        // The plans list occupies row 2, so later rows map one index back
        if (shouldShowPlansList()) {
            // E.g. with 4 items and 5 rows, row 3 reads items[2] and row 4 reads items[3]; rows 0
            // and 1 map unchanged.
            if (position > 2) {
                position -= 1
            }
        }
        if (items?.get(position) !is SubscriptionSubscriptionTierDetailsItem) {
            throw IllegalStateException("Not supported ViewHolder $position")
        }
        return items?.get(position) as SubscriptionSubscriptionTierDetailsItem
    }

    override fun getItemViewType(position: Int): Int {
        return if(shouldShowPlansList() && position == 2 ) {
            TYPE_PLANS_LIST
        } else {
            TYPE_TIER_DETAILS_ITEM
        }
    }

    private fun shouldShowPlansList() : Boolean {
        val tierItem = tierItem
        // Matches the tier type against pro ignoring case; both conditions must hold, so an empty
        // or null large-display list hides the row even for pro.
        if(tierItem?.type.equals("pro", true) && plansMarketLargeDisplayTypeList?.isNotEmpty() == true) {
            return true
        }
        return false
    }
}
