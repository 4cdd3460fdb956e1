/*
 * Identifies a plan by a required id, name and image URL; the tag is optional.
 */
package com.caltabex.hint.home.dashboard.server.model

data class PromoMetadata (
    val planId : String,
    val planName : String,
    val planImageUrl : String,
    val planTag : String?,
)
