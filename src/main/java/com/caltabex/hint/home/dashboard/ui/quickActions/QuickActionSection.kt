/*
 * Wraps the quick action list as a single dashboard entry. Any two sections count as the same item
 * with equal contents, whatever their quickActions hold.
 */
package com.caltabex.hint.home.dashboard.ui.quickActions

import com.caltabex.hint.common.ui.IDiffCompare
import com.caltabex.hint.home.dashboard.model.IDashboardItem

class QuickActionSection(val quickActions: List<QuickActionListItem>) : IDashboardItem {
    override fun areItemsSame(other: IDiffCompare): Boolean {
        return other is QuickActionSection
    }

    override fun areContentsSame(other: IDiffCompare): Boolean {
        return true
    }
}
