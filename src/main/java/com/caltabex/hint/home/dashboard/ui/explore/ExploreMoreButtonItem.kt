/*
 * Call-to-action button item; any two of these count as the same list slot, and a changed ctaTitle
 * counts as a content change.
 */
package com.caltabex.hint.home.dashboard.ui.explore

import com.caltabex.hint.common.ui.IDiffCompare
import com.caltabex.hint.home.dashboard.model.IDashboardItem

class ExploreMoreButtonItem(val ctaTitle: String) : IDashboardItem {
    override fun areItemsSame(other: IDiffCompare): Boolean {
        return other is ExploreMoreButtonItem
    }

    override fun areContentsSame(other: IDiffCompare): Boolean {
        return other is ExploreMoreButtonItem && other.ctaTitle == ctaTitle
    }

}
