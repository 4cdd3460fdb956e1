/*
 * Shows the header row of a plan day section: a title, a calorie total, a button to expand or
 * collapse the section and a button to add its recipes to the cart. The click handlers are set
 * once in init and read the model that bind stored last. A recycled holder therefore reports
 * clicks for the row it currently shows.
 */
package com.caltabex.hint.home.dashboard.ui.plans.day.viewholders

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.caltabex.hint.R
import com.caltabex.hint.common.SafeLet
import com.caltabex.hint.home.dashboard.ui.plans.day.model.PlanDayHeaderClickListener
import com.caltabex.hint.home.dashboard.ui.plans.day.model.PlanDayItemHeader
import com.caltabex.hint.log.server.model.MealType

import kotlinx.android.extensions.LayoutContainer

class PlanDayHeaderHolder(parent: ViewGroup, private val listener: PlanDayHeaderClickListener) :
    RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context)
            .inflate(
                type,
                parent, false
            )
    ), LayoutContainer {

    /**
     * Null until the first bind; the click handlers read it at click time.
     */
    private var model: PlanDayItemHeader? = null

    init {
        itemView.findViewById<TextView>(R.id.plan_day_header_view_all).setOnClickListener {
            model?.run {
                // Passes the requested state, the opposite of the current one, so an expanded
                // header asks for false.
                listener.onViewAllClicked(!isExpanded, headerName)
            }
        }

        itemView.findViewById<TextView>(R.id.plan_day_header_add_all).setOnClickListener {
            SafeLet.safeLet(model?.recipes, MealType.getMealType(model?.headerName!!)) { r, m ->
                listener.onAddAllToCartClicked(r, m)
            }
        }
    }

    override val containerView: View?
        get() = itemView

    fun bind(model: PlanDayItemHeader) {
        this.model = model

        if (model.isExpanded) {
            itemView.findViewById<TextView>(R.id.plan_day_header_view_all).setText(R.string.collapse_all)
        } else {
            itemView.findViewById<TextView>(R.id.plan_day_header_view_all).setText(R.string.view_all)
        }

        // The calorie line is hidden when its text is empty.
        itemView.findViewById<TextView>(R.id.plan_day_total_calories).visibility =
            if (model.totalCalories.isNotEmpty()) View.VISIBLE else View.GONE
        // Add-all shows only for a day that is not in the future and not disabled; for example,
        // isFutureDate false with disableAddAll true hides it.
        itemView.findViewById<TextView>(R.id.plan_day_header_add_all).visibility =
            if (!model.isFutureDate && !model.disableAddAll) View.VISIBLE else View.GONE
        itemView.findViewById<TextView>(R.id.plan_day_header_view_all).visibility =
            if (model.hideHeader) View.GONE else View.VISIBLE

        itemView.findViewById<TextView>(R.id.plan_day_header_title).setText(model.headerName)
        itemView.findViewById<TextView>(R.id.plan_day_total_calories).setText(model.totalCalories)
    }

    companion object {
        /**
         * The layout id doubles as the view type constant, so an adapter can use type for both.
         */
        private const val layout = R.layout.layout_plan_day_header
        const val type = layout
    }
}
