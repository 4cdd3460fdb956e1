/*
 * Header row shared by dashboard and article lists; item identity covers both texts, so changing
 * either one yields a new item.
 */
package com.caltabex.hint.home.dashboard.ui.common

import com.caltabex.hint.common.ui.IDiffCompare
import com.caltabex.hint.home.dashboard.model.IDashboardItem
import com.caltabex.hint.home.dashboard.ui.articles.IArticlesCollectionItem

class SectionHeader(val headerName: String, val actionLabel: String? = null) :
    IDashboardItem, IArticlesCollectionItem {
    override fun areItemsSame(other: IDiffCompare): Boolean {
        return if (other is SectionHeader) {
            headerName == other.headerName && actionLabel == other.actionLabel
        } else false
    }

    override fun areContentsSame(other: IDiffCompare): Boolean {
        // Always true, because matching items already share every field.
        return true
    }
}
