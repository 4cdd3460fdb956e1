/*
 * Describes what a promo does; type is required, while title and metadata are optional.
 */
package com.caltabex.hint.home.dashboard.server.model

data class PromoAction (
    val title : String?,
    val type: String,
    val metadata: PromoMetadata?
)
