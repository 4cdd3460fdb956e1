/*
 * Holds one reference's name, profession, quote and image address as plain strings.
 */
package com.caltabex.hint.home.dashboard.ui.plans.market.server.model

data class Reference(
    val imageUrl: String,
    val name: String,
    val profession: String,
    val quote: String
)
