/*
 * Shows a header title above a `ViewPager2` of testimonials. Each `bind` sets a fresh
 * `TestimonialsListAdapter` and replaces the page-change callback. The new callback refreshes that
 * adapter whenever a page is selected.
 */
package com.caltabex.hint.home.dashboard.ui.plans.market.viewholders

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

import com.caltabex.hint.R
import com.caltabex.hint.home.dashboard.ui.plans.market.TestimonialsListAdapter
import com.caltabex.hint.home.dashboard.ui.plans.market.model.TestimonialOverview

import kotlinx.android.extensions.LayoutContainer

class TestimonialOverviewHolder (
    parent: ViewGroup
) : RecyclerView.ViewHolder(
    LayoutInflater.from(parent.context).inflate(
        layout,
        parent, false
    )
), LayoutContainer {

    /**
     * The callback is kept so the next `bind` can unregister it; otherwise callbacks would pile
     * up, each holding an older adapter.
     */
    private var pageCallback: ViewPager2.OnPageChangeCallback? = null

    fun bind(model: TestimonialOverview) {
        itemView.findViewById<TextView>(R.id.testimonial_header_title).text = model.headerTitle
        val adapter = TestimonialsListAdapter(model.testimonials)
        itemView.findViewById<ViewPager2>(R.id.testimonial_list_view).adapter = adapter
        pageCallback?.let { itemView.findViewById<ViewPager2>(R.id.testimonial_list_view).unregisterOnPageChangeCallback(it) }
        itemView.findViewById<ViewPager2>(R.id.testimonial_list_view).registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                // Every page selection rebinds all pages of the adapter created in the same
                // `bind`.
                adapter.notifyDataSetChanged()
            }
        }.also { pageCallback = it })
    }

    companion object {
        private val layout = R.layout.layout_testimonial_overview
        /**
         * The view type is the layout resource id.
         */
        val type = layout
    }
    override val containerView: View?
        get() = itemView
}
