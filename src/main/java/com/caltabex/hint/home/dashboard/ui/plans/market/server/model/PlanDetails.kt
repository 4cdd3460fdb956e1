/*
 * Full plan data posted from the plan summary request; reference, productIds and testimonials are
 * nullable, so they may be absent.
 */
package com.caltabex.hint.home.dashboard.ui.plans.market.server.model

data class PlanDetails(
    val description: String,
    val id: String,
    val planName: String,
    val overview: String,
    val typicalRecipes: List<TypicalRecipe>,
    val keyBenefits: List<String>,
    val imageUrl: String,
    val planPrice: Int,
    val planType: String,
    val reference: Reference?,
    val title: String,
    val productIds: List<String>?,
    val testimonials: List<Testimonial>?
)
