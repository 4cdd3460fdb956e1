/*
 * Two paywall tiers, Pro and Premium, each with a lowercase string in value.
 */
package com.caltabex.hint.home.dashboard.ui.paywall

enum class PaywallType(val value: String) {
    Pro("pro"),
    Premium("premium")
}
