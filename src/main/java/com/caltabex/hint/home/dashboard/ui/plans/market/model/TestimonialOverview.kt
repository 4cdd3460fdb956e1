/*
 * Plan details section of testimonials, identified as an item by headerTitle. Its content covers
 * the description and the testimonial list.
 */
package com.caltabex.hint.home.dashboard.ui.plans.market.model

import com.caltabex.hint.common.ui.IDiffCompare

class TestimonialOverview(val headerTitle: String, val headerDescription: String, val testimonials: List<TestimonialUiModel>): IPlanDetailsItem {
    override fun areItemsSame(other: IDiffCompare): Boolean {
        return other is TestimonialOverview && headerTitle == other.headerTitle
    }

    override fun areContentsSame(other: IDiffCompare): Boolean {
        val newItem = other as TestimonialOverview
        return headerDescription == newItem.headerDescription
                && testimonials == newItem.testimonials
    }
}
