/*
 * Row holder for a plans category header, showing the title and an optional description, with the
 * layout id reused as its view type.
 */
package com.caltabex.hint.home.dashboard.ui.plans.market.viewholders

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.caltabex.hint.R
import com.caltabex.hint.home.dashboard.ui.plans.market.model.PlansCategoriesHeader

import kotlinx.android.extensions.LayoutContainer

class PlansCategoriesHeaderHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context)
            .inflate(layout, parent, false)
), LayoutContainer {


    override val containerView: View?
        get() = itemView

    fun bind(model: PlansCategoriesHeader) {
        // The header name is stored on each bind, replacing any value from the row's previous
        // model.
        categoryTag = model.headerName
        itemView.findViewById<TextView>(R.id.plan_categories_header_title).text = model.title
        // Both branches set visibility, so a recycled row that was hidden for an empty description
        // shows again for a non-empty one; for example "" gives GONE and any other string gives
        // VISIBLE.
        itemView.findViewById<TextView>(R.id.plan_categories_header_desc).visibility =
                when (model.headerDescription.isEmpty()) {
                    true -> View.GONE
                    else -> View.VISIBLE
                }
        itemView.findViewById<TextView>(R.id.plan_categories_header_desc).text = model.headerDescription
    }

    private var categoryTag = ""

    companion object {
        private const val layout = R.layout.layout_plans_categories_header

        const val type = layout
    }
}
