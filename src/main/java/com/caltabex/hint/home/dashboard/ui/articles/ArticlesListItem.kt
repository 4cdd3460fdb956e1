/*
 * Dashboard list entry for one article; the title is its identity for diffing, and the
 * description, image URL and link are the content compared to decide whether a matched row must be
 * redrawn.
 */
package com.caltabex.hint.home.dashboard.ui.articles

import com.caltabex.hint.common.ui.IDiffCompare
import com.caltabex.hint.home.dashboard.model.IDashboardItem

class ArticlesListItem(
    val articleTitle: String,
    val articleDescription: String,
    val articleImageUrl: String,
    val articleUrl: String
) :
    IDashboardItem {
    override fun areItemsSame(other: IDiffCompare): Boolean {
        return (other is ArticlesListItem && articleTitle == other.articleTitle)
    }

    override fun areContentsSame(other: IDiffCompare): Boolean {
        return articleDescription == (other as ArticlesListItem).articleDescription
                && articleImageUrl == other.articleImageUrl
                && articleUrl == other.articleUrl
    }
}
