/*
 * Renders a flat list of section headers and article sections as two view types, using layout
 * resource ids as the type keys. setItem hands the list to ListAdapter, which diffs it through
 * DIFF_CALLBACK. DIFF_CALLBACK delegates to each item's own areItemsSame and areContentsSame.
 * getAdapterData exposes the same current list to the sticky-header library.
 */
package com.caltabex.hint.home.dashboard.ui.articles

import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.brandongogetap.stickyheaders.exposed.StickyHeaderHandler
import com.caltabex.hint.R
import com.caltabex.hint.home.dashboard.ui.common.ISectionHeaderListener
import com.caltabex.hint.home.dashboard.ui.common.SectionHeader
import com.caltabex.hint.home.dashboard.ui.common.SectionHeaderHolder

class ArticlesCollectionAdapter(
        private val articleItemListener: IArticleItemListener,
        private val sectionHeaderListener: ISectionHeaderListener
) :
        ListAdapter<IArticlesCollectionItem, RecyclerView.ViewHolder>(DIFF_CALLBACK), StickyHeaderHandler {

    fun setItem(items: List<IArticlesCollectionItem>) {
        submitList(items)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            // Only these two layout ids are valid. The -1 that getItemViewType returns for any
            // other item type ends in the exception below.
            R.layout.layout_section_header -> SectionHeaderHolder(
                    parent,
                    sectionHeaderListener
            )
            R.layout.layout_user_info_articles_section -> ArticlesSectionHolder(
                    parent,
                    articleItemListener
            )
            else -> throw IllegalStateException("Not supported ViewHolder $viewType")
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val model = getItem(position)
        // The holder type always matches the model type, because both come from getItemViewType
        // for this position; any other holder is left unbound.
        when (holder) {
            is SectionHeaderHolder -> holder.bind(model as SectionHeader)
            is ArticlesSectionHolder -> holder.bind(model as ArticlesSection)
        }
    }

    override fun getItemViewType(position: Int): Int {
        val item = getItem(position)
        return when (item) {
            is SectionHeader -> R.layout.layout_section_header
            is ArticlesSection -> R.layout.layout_user_info_articles_section
            else -> -1
        }
    }

    /**
     * Gives the sticky-header handler the list most recently submitted through setItem.
     */
    override fun getAdapterData(): MutableList<*> {
        return currentList
    }
}

/**
 * Kept private to this file and shared by every adapter instance.
 */
private val DIFF_CALLBACK = object : DiffUtil.ItemCallback<IArticlesCollectionItem>() {
    override fun areItemsTheSame(oldItem: IArticlesCollectionItem, newItem: IArticlesCollectionItem): Boolean {
        return oldItem.areItemsSame(newItem)
    }

    override fun areContentsTheSame(oldItem: IArticlesCollectionItem, newItem: IArticlesCollectionItem): Boolean {
        return oldItem.areContentsSame(newItem)
    }
}
