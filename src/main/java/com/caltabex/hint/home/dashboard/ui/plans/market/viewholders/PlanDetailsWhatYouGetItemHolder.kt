/*
 * Holder for one what-you-get line, inflated from its own layout; PlanDetailsWhatYouGetHolder uses
 * it to produce child views.
 */
package com.caltabex.hint.home.dashboard.ui.plans.market.viewholders

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.caltabex.hint.R

import kotlinx.android.extensions.LayoutContainer

class PlanDetailsWhatYouGetItemHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context)
            .inflate(layout, parent, false)
), LayoutContainer {


    override val containerView: View?
        get() = itemView

    /**
     * Text is set only when the inflated root is a TextView; any other root type leaves the view
     * unchanged.
     */
    fun bind(model: String) {
        itemView.run {
            if(this is TextView)
                text = model
        }
    }

    companion object {
        private const val layout = R.layout.layout_plan_details_what_you_get_item

        const val type = layout
    }
}
