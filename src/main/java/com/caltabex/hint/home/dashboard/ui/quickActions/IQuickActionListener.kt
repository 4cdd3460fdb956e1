/*
 * Callback that quick action cells use to report a tapped item and its adapter position.
 */
package com.caltabex.hint.home.dashboard.ui.quickActions

interface IQuickActionListener {
    fun onQuickActionClicked(item: QuickActionListItem, position: Int)
}
