/*
 * Row holder for the plan-details overview. It inflates its layout into the parent without
 * attaching it, and bind copies the model's header description into the header text view. The
 * companion's type value is the layout id, so an adapter can map that view type to this holder.
 */
package com.caltabex.hint.home.dashboard.ui.plans.market.viewholders

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.caltabex.hint.R
import com.caltabex.hint.home.dashboard.ui.plans.market.model.PlanDetailsOverview

import kotlinx.android.extensions.LayoutContainer

class PlanDetailsOverviewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context)
            .inflate(layout, parent, false)
), LayoutContainer {


    override val containerView: View?
        get() = itemView

    fun bind(model: PlanDetailsOverview) {
        itemView.findViewById<TextView>(R.id.plan_details_header_desc).text = model.headerDescription
    }

    private var categoryTag = ""

    companion object {
        private const val layout = R.layout.layout_plan_details_overview

        const val type = layout
    }
}
