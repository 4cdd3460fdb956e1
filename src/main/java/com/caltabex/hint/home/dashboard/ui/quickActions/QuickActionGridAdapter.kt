/*
 * Shows quick action cells in a grid and forwards taps to the given listener. Assigning items
 * either resets the whole grid or applies a computed diff. The view type chosen per position
 * decides whether a QuickActionListItemHolder or an empty holder is created. Binding looks up the
 * item by position and hands it to the matching holder.
 */
package com.caltabex.hint.home.dashboard.ui.quickActions

import android.view.ViewGroup

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import com.caltabex.hint.common.ui.GenericDiffCallback

/**
 * An adapter that displays quick actions on 2-cell grid layout.
 */
class QuickActionGridAdapter(
    private val listener: IQuickActionListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * A null list shows zero cells, since getItemCount treats null as empty.
     */
    var items: List<QuickActionListItem>? = null
        set(newList) {
            val oldItems = field
            // If either side is null there is nothing to diff against, so the grid is fully
            // reloaded.
            if (oldItems == null || newList == null) {
                field = newList
                notifyDataSetChanged()
            } else {
                // Calculate the diff and ask the adapter to update itself
                val diffResult = DiffUtil.calculateDiff(
                    GenericDiffCallback(
                        oldItems,
                        newList
                    ), false
                )
                // The new list is stored before dispatching, so any callbacks the dispatch
                // triggers read the new items and count.
                field = newList
                diffResult.dispatchUpdatesTo(this)
            }

        }

    companion object {
        private const val QUICK_ACTION_VIEW_TYPE = 0
        private const val EMPTY_VIEW_TYPE = 1
    }

    override fun getItemViewType(position: Int): Int {
        return when {
            // A position below itemCount maps to the quick action type; only a position at or past
            // itemCount maps to the empty type.
            position < itemCount -> QUICK_ACTION_VIEW_TYPE
            else -> EMPTY_VIEW_TYPE
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            QUICK_ACTION_VIEW_TYPE -> QuickActionListItemHolder(parent, listener)
            EMPTY_VIEW_TYPE -> QuickActionEmptyListItemHolder(parent)
            else -> throw IllegalArgumentException("Invalid view type: $viewType")
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // getItem returns null for an out-of-range position or a null list, and that case throws
        // here.
        val item = getItem(position)
            ?: throw IllegalArgumentException("No item at position: $position")

        when (holder) {
            is QuickActionListItemHolder -> holder.bind(item, position)
            is QuickActionEmptyListItemHolder -> {
            }
            else -> throw IllegalArgumentException("Invalid view holder: $holder")
        }
    }

    override fun getItemCount(): Int = items?.size ?: 0

    private fun getItem(position: Int): QuickActionListItem? {
        // getOrNull gives null instead of throwing when the position is outside the list.
        return items?.getOrNull(index = position)
    }

}
