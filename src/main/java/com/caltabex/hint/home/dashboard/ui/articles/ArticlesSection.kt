/*
 * Dashboard entry carrying the articles for the section row; as with ArticlesList, any two
 * instances are the same item with equal contents when diffed.
 */
package com.caltabex.hint.home.dashboard.ui.articles

import com.caltabex.hint.common.ui.IDiffCompare
import com.caltabex.hint.home.dashboard.model.IDashboardItem

class ArticlesSection(
        val articles: List<ArticlesItem>
) : IDashboardItem, IArticlesCollectionItem {

    override fun areItemsSame(other: IDiffCompare): Boolean {
        return other is ArticlesSection
    }

    override fun areContentsSame(other: IDiffCompare): Boolean {
        return true
    }
}
