/*
 * Wraps a nested RecyclerView that lists a section's banners. The holder owns one
 * PromoBannerListAdapter, attaches it with a PromoBannerListItemDecoration once at creation, and
 * bind hands the section's banners to that adapter.
 */
package com.caltabex.hint.home.dashboard.ui.promoBanner

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.caltabex.hint.R
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.layout_promo_section.view.*

class PromoBannerSectionHolder(
    parent: ViewGroup
) : RecyclerView.ViewHolder(
    LayoutInflater.from(parent.context)
        .inflate(layout, parent, false)
), LayoutContainer {
    companion object {
        private val layout = R.layout.layout_promo_section
        @JvmField
        val type = layout
    }

    override val containerView: View?
        get() = itemView

    // The adapter outlives each bind, so it keeps the last list it was given.
    private val adapter = PromoBannerListAdapter()

    init {
        itemView.promo_list.adapter = adapter
        itemView.promo_list.addItemDecoration(PromoBannerListItemDecoration())
    }

    fun bind(model: PromoBannerSection) {
        // Rebinding a recycled holder diffs the new section's banners against those of the section
        // it showed before.
        adapter.items = model.banners
    }
}
