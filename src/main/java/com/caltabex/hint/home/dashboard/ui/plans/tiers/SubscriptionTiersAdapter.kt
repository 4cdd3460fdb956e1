/*
 * Shows tier items in a RecyclerView, one SubscriptionTierItemViewHolder per row, each sharing the
 * adapter's listener. Assigning items diffs the new list against the old one when both are
 * non-null, and otherwise refreshes the whole list.
 */
package com.caltabex.hint.home.dashboard.ui.plans.tiers

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.caltabex.hint.R
import com.caltabex.hint.common.ui.GenericDiffCallback

class SubscriptionTiersAdapter(private val listener: ISubscriptionTierListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    var items: List<ISubscriptionTierItem>? = null
        set(newList) {
            val oldList = field
            // field is updated before the diff is dispatched, so the adapter already reads the new
            // list when the notifications trigger rebinding. Passing false means moved items are
            // not detected.
            if (oldList != null && newList != null) {
                val oldItems = oldList
                field = newList
                val diff = DiffUtil.calculateDiff(GenericDiffCallback(oldItems, newList), false)
                diff.dispatchUpdatesTo(this)
            } else {
                field = newList
                // Reached on the first assignment or whenever either list is null. A null list
                // gives a count of 0.
                notifyDataSetChanged()
            }
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return SubscriptionTierItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.layout_subscription_tier_item, parent, false), listener)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val rowItem = getItem(position)
        if (holder is SubscriptionTierItemViewHolder) {
            holder.bind(rowItem)
        }
    }

    override fun getItemCount(): Int {
        return items?.size ?: 0
    }

    /**
     * Throws IllegalStateException if the entry is another ISubscriptionTierItem implementation.
     * It also throws if items is null, because the item is then null.
     */
    private fun getItem(position: Int): SubscriptionTierItem {
        val item = items?.get(position)

        if (item is SubscriptionTierItem)
            return item
        else
            throw (IllegalStateException("Not supported ViewHolder $position"))
    }
}
