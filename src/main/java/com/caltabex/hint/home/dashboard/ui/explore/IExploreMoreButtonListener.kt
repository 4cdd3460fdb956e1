/*
 * Callback fired when the call-to-action button is tapped.
 */
package com.caltabex.hint.home.dashboard.ui.explore

interface IExploreMoreButtonListener {
    fun onExploreMoreButtonClicked()
}
