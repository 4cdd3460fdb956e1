/*
 * Dashboard entry holding a list of articles; for diffing, any two ArticlesList instances count as
 * the same item with equal contents.
 */
package com.caltabex.hint.home.dashboard.ui.articles

import com.caltabex.hint.common.ui.IDiffCompare
import com.caltabex.hint.home.dashboard.model.IDashboardItem

class ArticlesList(
        val articles: List<ArticlesItem>
) : IDashboardItem {

    override fun areItemsSame(other: IDiffCompare): Boolean {
        return other is ArticlesList
    }

    override fun areContentsSame(other: IDiffCompare): Boolean {
        return true
    }
}
