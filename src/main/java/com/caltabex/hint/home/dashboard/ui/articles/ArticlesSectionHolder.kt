/*
 * ViewHolder for the dashboard articles section. It inflates the section layout and, once in init,
 * gives the inner list a single ArticlesSectionAdapter and an ArticlesItemDecoration. Each bind
 * hands the section's articles to that adapter, which diffs them against the previous list.
 */
package com.caltabex.hint.home.dashboard.ui.articles

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.caltabex.hint.R
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.layout_user_info_articles_section.view.*

class ArticlesSectionHolder constructor(parent: ViewGroup, listener: IArticleItemListener) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(layout, parent, false)), LayoutContainer {

    companion object {
        private val layout = R.layout.layout_user_info_articles_section
        /**
         * Exposed to Java as a static field; the view type equals the layout id.
         */
        @JvmField
        val type = R.layout.layout_user_info_articles_section
    }

    override val containerView: View?
        get() = itemView
    private val adapter = ArticlesSectionAdapter(listener)

    init {
        itemView.user_today_info_articles_list.adapter = adapter
        itemView.user_today_info_articles_list.addItemDecoration(ArticlesItemDecoration())
    }

    fun bind(model: ArticlesSection) {
        adapter.items = model.articles
    }

}
