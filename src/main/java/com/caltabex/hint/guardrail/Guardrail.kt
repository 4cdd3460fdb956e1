/*
 * Holds the text, paywall type and location for one guardrail entry; isFreeTrial defaults to false
 * when omitted.
 */
package com.caltabex.hint.guardrail

import com.caltabex.hint.home.dashboard.ui.paywall.PaywallType

data class Guardrail(
    val headline: String,
    val title: String?,
    val description: String,
    val ctaTitle: String,
    val offerDescription: String?,
    val paywallType: PaywallType?,
    val location: GuardrailFeatureLocation,
    val isFreeTrial: Boolean = false
)
