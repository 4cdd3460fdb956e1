/*
 * Builds the quick action list with one QuickAction per QuickActionTypes constant.
 */
package com.caltabex.hint.home.dashboard.ui.quickActions

import com.caltabex.hint.home.dashboard.server.model.QuickAction

class QuickActionsFactory {

    companion object {
        // Produces needed quick actions
        fun makeQuickActions(): List<QuickAction> {
            val list: MutableList<QuickAction> = mutableListOf()

            // values() returns the constants in declaration order, so the six actions come out in
            // enum order.
            for (key in QuickActionTypes.values()) {
                list.add(
                    QuickAction(
                        title = QuickActionTypes.title(key),
                        icon = QuickActionTypes.icon(key),
                        type = key
                    )
                )
            }

            return list
        }
    }
}
