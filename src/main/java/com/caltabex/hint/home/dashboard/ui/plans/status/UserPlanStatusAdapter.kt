/*
 * Shows plan-status rows in a RecyclerView, one inflated layout_user_plan_status_item per entry,
 * bound through UserPlanStatusItemViewHolder. Assigning items picks between a full reload and a
 * DiffUtil diff, so row-level updates happen only when both the old and the new list exist.
 */
package com.caltabex.hint.home.dashboard.ui.plans.status

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import com.caltabex.hint.R
import com.caltabex.hint.common.ui.GenericDiffCallback

class UserPlanStatusAdapter() : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var items: List<IUserPlanStatusItem>? = null
        set(items) {
            val oldItems = field
            // A full reload is used when either side is null, because the diff needs two lists.
            // For example, the first assignment on a freshly created adapter always goes here.
            if (oldItems == null || items == null) {
                field = items
                notifyDataSetChanged()
            } else {
                field = items
                // Move detection is off, so reordered rows appear as removals and insertions. The
                // diff is computed on the calling thread.
                DiffUtil.calculateDiff(
                    GenericDiffCallback(
                        oldItems,
                        this.items!!
                    ), false
                )
                    .dispatchUpdatesTo(this)
            }
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater: LayoutInflater = LayoutInflater.from(parent.context)
        val view: View =
            inflater.inflate(R.layout.layout_user_plan_status_item, parent, false)
        return UserPlanStatusItemViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item: IUserPlanStatusItem = getItem(position)
        if (holder is UserPlanStatusItemViewHolder) {
            holder.bind(item)
        }
    }

    override fun getItemCount(): Int {
        return items?.size ?: 0
    }

    private fun getItem(position: Int): UserPlanStatusItem {
        // Only UserPlanStatusItem entries can be bound. Any other IUserPlanStatusItem
        // implementation, or a null list, throws IllegalStateException.
        return items?.get(position).let { it as? UserPlanStatusItem ?: throw IllegalStateException("Not supported ViewHolder ${position}") }
    }
}
