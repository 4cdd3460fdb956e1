/*
 * Adapter for the horizontal articles list inside a dashboard section. It works like
 * ArticlesListAdapter, except that rows are bound with the one-argument form of bind.
 */
package com.caltabex.hint.home.dashboard.ui.articles

import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.caltabex.hint.R
import com.caltabex.hint.common.ui.GenericDiffCallback

class ArticlesSectionAdapter(private val listener: IArticleItemListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Changing from or to null refreshes every row; otherwise DiffUtil compares the old and new
     * lists on the calling thread and dispatches only the differences.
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
        // An out-of-range position yields null and the row is skipped.
        val currentItem = getItem(position) ?: return
        (holder as ArticlesItemHolder).bind(currentItem)

    }

    private fun getItem(position: Int): ArticlesItem? {
        return items?.getOrNull(position)
    }

    override fun getItemCount(): Int {
        return items?.size ?: 0
    }

}
