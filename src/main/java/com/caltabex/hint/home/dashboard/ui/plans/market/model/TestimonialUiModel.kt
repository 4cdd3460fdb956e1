/*
 * Testimonial card model shared by the marketplace and plan day lists. Identity is the createdAt
 * string, and content is most of the display fields.
 */
package com.caltabex.hint.home.dashboard.ui.plans.market.model

import com.caltabex.hint.common.ui.IDiffCompare
import com.caltabex.hint.home.dashboard.ui.plans.day.model.IPlanDayItem

class TestimonialUiModel(
    val name: String,
    val testimonial: String,
    val role: String,
    val createdAt: String,
    val imageUrl: String,
    val rating: String,
    val location: String,
    val title: String,
) : IPlansMarketPlaceItem, IPlanDayItem {
    override fun areItemsSame(other: IDiffCompare): Boolean {
        // Two testimonials with equal createdAt text are treated as the same item, so createdAt
        // must be unique within a list for the diff to pair old and new rows correctly.
        return other is TestimonialUiModel && this.createdAt == other.createdAt
    }

    /**
     * createdAt and location are not compared, so changes to them alone go
     * undetected.
     */
    override fun areContentsSame(other: IDiffCompare): Boolean {
        val newItem = other as TestimonialUiModel
        return title == newItem.title
                && imageUrl == newItem.imageUrl
                && testimonial == newItem.testimonial
                && name == newItem.name
                && role == newItem.role
                && rating == newItem.rating
    }

}
