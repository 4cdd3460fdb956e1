/*
 * A single quick action cell model. Its title identifies it for diffing, and its icon decides
 * whether its content has changed.
 */
package com.caltabex.hint.home.dashboard.ui.quickActions

import com.caltabex.hint.common.ui.IDiffCompare
import com.caltabex.hint.home.dashboard.model.IDashboardItem

class QuickActionListItem(val title: String, val icon: String, val type: QuickActionTypes? = null) :
    IDashboardItem {
    override fun areItemsSame(other: IDiffCompare): Boolean {
        return (other is QuickActionListItem) && (title == other.title)
    }

    override fun areContentsSame(other: IDiffCompare): Boolean {
        // This assumes other is a QuickActionListItem; any other type makes the cast throw
        // ClassCastException.
        return (icon == (other as QuickActionListItem).icon)
    }
}
