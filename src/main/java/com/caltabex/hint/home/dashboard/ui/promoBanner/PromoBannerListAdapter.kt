/*
 * Feeds a RecyclerView with promo banners, each drawn by a PromoBannerListItemHolder. Assigning
 * items swaps the list, then either refreshes every row or dispatches a DiffUtil result built by
 * GenericDiffCallback from the old and new lists. Position lookups are bounds-checked, so a bad
 * position binds nothing.
 */
package com.caltabex.hint.home.dashboard.ui.promoBanner

import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.caltabex.hint.R
import com.caltabex.hint.common.ui.GenericDiffCallback

class PromoBannerListAdapter(
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var items: List<PromoBannerListItem>? = null
        set(newList) {
            // The old list is kept before assignment so the diff can compare both.
            val oldItems = field
            field = newList
            // With a null on either side there is no pair to diff; for example, the first
            // assignment from null always redraws everything.
            if (oldItems == null || newList == null) {
                notifyDataSetChanged()
                return
            }

            // Passing false turns off move detection, so a banner that changes position is
            // reported as a removal plus an insertion.
            DiffUtil.calculateDiff(
                GenericDiffCallback(oldItems, field), false
            ).also { result -> result.dispatchUpdatesTo(this) }
        }

    /**
     * Every row returns the banner layout id, so onCreateViewHolder ignores viewType.
     */
    override fun getItemViewType(position: Int): Int {
        return R.layout.layout_promo_banner
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return PromoBannerListItemHolder(parent)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        getItem(position)?.let {
            when (it) {
                is PromoBannerListItem ->  (holder as PromoBannerListItemHolder).bind(it, position)
            }

        }
    }


    override fun getItemCount(): Int {
        return items?.size ?: 0
    }

    /**
     * Returns null for a null list or an out-of-range position, such as 3 in a three-item list.
     */
    private fun getItem(position: Int): Any? {
        val list = items ?: return null
        if (position >= 0 && position < list.size) {
            return list[position]
        } else {
            return null
        }
    }
}
