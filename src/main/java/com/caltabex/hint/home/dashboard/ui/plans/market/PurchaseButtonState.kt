/*
 * Lists the states a plan purchase button can take.
 */
package com.caltabex.hint.home.dashboard.ui.plans.market

enum class PurchaseButtonState {
    START_PLAN,
    CURRENT_PLAN,
    SWITCH_PLAN,
    FREE_PLAN,
    SUBSCRIBE_NOW,
    DISABLED,
}
