/*
 * RecyclerView adapter for the full-screen articles list, with a single view type. Each row is an
 * ArticlesItemHolder bound with a second argument of true, and its clicks go to the listener.
 */
package com.caltabex.hint.home.dashboard.ui.articles

import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.caltabex.hint.R
import com.caltabex.hint.common.ui.GenericDiffCallback

class ArticlesListAdapter(private val listener: IArticleItemListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Changing from or to null refreshes every row. Replacing one list with another runs DiffUtil
     * through GenericDiffCallback on the calling thread and dispatches only the changes. The field
     * is set before dispatch so that rebinding reads the new list.
     */
    var items: List<ArticlesItem>? = null
        set(value) {
            val currentItems: List<ArticlesItem>? = field
            if (currentItems == null || value == null) {
                field = value
                notifyDataSetChanged()
            } else {
                field = value
                val diffCallback = GenericDiffCallback(currentItems, value)
                DiffUtil.calculateDiff(diffCallback, false).dispatchUpdatesTo(this)
            }
        }

    override fun getItemViewType(position: Int): Int {
        // Only article view.
        return R.layout.layout_article_item
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ArticlesItemHolder(parent, listener)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // getOrNull gives null for an out-of-range position, so such a row is left unbound.
        val currentItem = getItem(position) ?: return
        (holder as ArticlesItemHolder).bind(currentItem,  true)

    }

    private fun getItem(position: Int): ArticlesItem? {
        return items?.getOrNull(position)
    }

    override fun getItemCount(): Int {
        return items?.size ?: 0
    }

}
