/*
 * Row holder showing a plan's meals: a header title and description plus a nested horizontal list
 * of meals driven by a PlansPromoListAdapter. The spacing decoration is attached once at
 * construction, while bind replaces the layout manager and adapter every time it runs.
 */
package com.caltabex.hint.home.dashboard.ui.plans.market.viewholders

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.caltabex.hint.R
import com.caltabex.hint.home.dashboard.ui.plans.market.PlanMealsOverviewListItemDecoration
import com.caltabex.hint.home.dashboard.ui.plans.market.PlansPromoListAdapter
import com.caltabex.hint.home.dashboard.ui.plans.market.model.PlanMealsOverview

import kotlinx.android.extensions.LayoutContainer

class PlanMealsOverviewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context)
            .inflate(layout, parent, false)
), LayoutContainer {


    override val containerView: View?
        get() = itemView

    fun bind(model: PlanMealsOverview) {
        itemView.findViewById<TextView>(R.id.plan_meals_header_desc).text = model.headerDescription
        itemView.findViewById<TextView>(R.id.plan_meals_header_title).text = model.headerTitle
        // A new layout manager and adapter are made on each bind, so a recycled row drops the
        // previous plan's meal list entirely; the adapter gets its items before it is attached.
        itemView.findViewById<RecyclerView>(R.id.plan_meals_list_view).run {
            layoutManager = LinearLayoutManager(itemView.context, LinearLayoutManager.HORIZONTAL, false)
            val imagesAdapter = PlansPromoListAdapter(
                    null)
            imagesAdapter.items = model.meals
            adapter = imagesAdapter
        }
    }


    /**
     * This stays out of bind because decorations stack: adding one per bind would multiply the
     * spacing on recycled rows.
     */
    init {
        itemView.findViewById<RecyclerView>(R.id.plan_meals_list_view)
            .addItemDecoration(PlanMealsOverviewListItemDecoration())
    }

    companion object {
        private const val layout = R.layout.layout_plan_meals_overview

        const val type = layout
    }
}
