/*
 * Row holder for the plan's what-you-get list, which rebuilds its child rows from the model's
 * strings on each bind. Each child is the item view of a fresh PlanDetailsWhatYouGetItemHolder,
 * moved into the list layout.
 */
package com.caltabex.hint.home.dashboard.ui.plans.market.viewholders

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.recyclerview.widget.RecyclerView

import com.caltabex.hint.R
import com.caltabex.hint.home.dashboard.ui.plans.market.model.PlanDetailsWhatYouGet

import kotlinx.android.extensions.LayoutContainer

class PlanDetailsWhatYouGetHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context)
            .inflate(layout, parent, false)
), LayoutContainer {


    override val containerView: View?
        get() = itemView

    fun bind(model: PlanDetailsWhatYouGet) {
        // A null or empty item list hides the whole row with GONE, and any non-empty list makes it
        // visible again.
        itemView.visibility = when(model.items?.isNotEmpty()) {
            true -> View.VISIBLE
            else -> View.GONE
        }
        // A recycled row still holds the previous model's children, so clearing first stops items
        // from piling up across binds.
        itemView.findViewById<LinearLayout>(R.id.plan_what_you_get_list).removeAllViews()
        model.items.forEach {
            // The container only serves as the inflation parent for layout params; the child is
            // not attached there but is added to the list below.
            val itemViewHolder = PlanDetailsWhatYouGetItemHolder(itemView.findViewById(R.id.plan_what_you_get_container) as ViewGroup)
            itemViewHolder.itemView.id = View.generateViewId()
            itemViewHolder.bind(it)
            itemView.findViewById<LinearLayout>(R.id.plan_what_you_get_list).addView(itemViewHolder.itemView)
        }
    }

    private var categoryTag = ""

    companion object {
        private const val layout = R.layout.layout_plan_details_what_you_get

        const val type = layout
    }
}
