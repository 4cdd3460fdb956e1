/*
 * Defines one quick action by its title, icon string and QuickActionTypes value, all required.
 */
package com.caltabex.hint.home.dashboard.server.model

import com.caltabex.hint.home.dashboard.ui.quickActions.QuickActionTypes

data class QuickAction(
    val title: String,
    val icon: String,
    val type: QuickActionTypes
)
