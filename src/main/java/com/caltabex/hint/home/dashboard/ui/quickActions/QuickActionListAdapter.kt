/*
 * Shows quick-action items in a RecyclerView, giving every row a QuickActionListItemHolder wired
 * to the listener passed in. Assigning items either refreshes the whole list or diffs the old list
 * against the new one.
 */
package com.caltabex.hint.home.dashboard.ui.quickActions

import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.caltabex.hint.R
import com.caltabex.hint.common.ui.GenericDiffCallback

class QuickActionListAdapter(private val listener: IQuickActionListener): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var items: List<QuickActionListItem>? = null
        set(value){
            // When the old or the new list is null there is nothing to diff against, so a full
            // refresh is issued instead.
            if(field == null || value == null){
                field = value
                notifyDataSetChanged()
            } else {
                val oldValues = field
                field = value
                val newValues = field
                // Passing false turns off move detection, so a reordered item is dispatched as a
                // removal plus an insertion.
                val diffResult = DiffUtil.calculateDiff(GenericDiffCallback(oldValues!!, newValues!!), false)
                diffResult.dispatchUpdatesTo(this)
            }
        }

    override fun getItemCount(): Int {
        return items?.size ?: 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return QuickActionListItemHolder(parent, listener)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val data = getItem(position)
        if(data != null){
            (holder as QuickActionListItemHolder).bind(data, position)
        }
    }

    /**
     * Returns null for a missing list or an out-of-range position, so onBindViewHolder skips
     * binding instead of throwing.
     */
    private fun getItem(position: Int): QuickActionListItem? {
        return if(items == null || position < 0 || position >= items!!.size){
            null
        } else {
            items!![position]
        }
    }

    override fun getItemViewType(position: Int): Int {
        // Every row reports the same view type, so onCreateViewHolder ignores viewType.
        return R.layout.layout_quick_action
    }
}
