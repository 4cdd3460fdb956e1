/*
 * Holds the text and links of one article, built from an AltBlog with each missing field replaced
 * by an empty string. Rows are treated as the same article when their titles match, and as
 * unchanged when description, image URL and article URL all match.
 */
package com.caltabex.hint.home.dashboard.ui.articles

import com.caltabex.hint.common.ui.IDiffCompare
import com.caltabex.hint.home.dashboard.model.IDashboardItem
import com.caltabex.hint.home.dashboard.server.model.AltBlog

class ArticlesItem(val articleTitle: String, val articleDescription: String, val articleImageUrl: String, val articleUrl: String) : IDashboardItem {
    /**
     * Two articles with the same title count as one row even if their URLs differ.
     */
    override fun areItemsSame(other: IDiffCompare): Boolean {
        return other is ArticlesItem && articleTitle == other.articleTitle
    }

    override fun areContentsSame(other: IDiffCompare): Boolean {
        // Throws if other is not an ArticlesItem; DiffUtil only calls this after areItemsSame
        // returned true, which requires that type.
        other as ArticlesItem
        return articleDescription == other.articleDescription && articleImageUrl == other.articleImageUrl && articleUrl == other.articleUrl
    }

    companion object {
        fun build(altBlog: AltBlog): ArticlesItem {
            // Empty strings stand in for nulls; ArticlesItemHolder checks for an empty image URL
            // to show the default image.
            val title = altBlog.title ?: ""
            val description = altBlog.description ?: ""
            val articleImage = altBlog.imageURL ?: ""
            val articleUrl = altBlog.url ?: ""
            return ArticlesItem(title, description, articleImage, articleUrl)
        }
    }
}
