/*
 * Holds one testimonial; rating and createdAt are plain strings, so numeric or date use needs
 * parsing first.
 */
package com.caltabex.hint.home.dashboard.ui.plans.market.server.model

data class Testimonial(
    val name: String,
    val testimonial: String,
    val role: String,
    val createdAt: String,
    val imageUrl: String,
    val rating: String,
    val location: String,
    val title: String
)
