/*
 * Shows a plan's details as a RecyclerView list with one row per IPlanDetailsItem. getItemViewType
 * maps each item's class to a layout resource id, onCreateViewHolder builds the matching holder
 * from that id, and onBindViewHolder passes the same item into that holder's bind. Replacing items
 * either dispatches a computed diff or refreshes the whole list. Every lookup goes through
 * getItem, so the three callbacks always see the list currently held in items.
 */
package com.caltabex.hint.home.dashboard.ui.plans.market

import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.caltabex.hint.R
import com.caltabex.hint.common.ui.GenericDiffCallback
import com.caltabex.hint.home.dashboard.ui.plans.market.model.IPlanDetailsItem
import com.caltabex.hint.home.dashboard.ui.plans.market.model.PlanDetailsOverview
import com.caltabex.hint.home.dashboard.ui.plans.market.model.PlanDetailsReference
import com.caltabex.hint.home.dashboard.ui.plans.market.model.PlanDetailsWhatYouGet
import com.caltabex.hint.home.dashboard.ui.plans.market.model.PlanMealsOverview
import com.caltabex.hint.home.dashboard.ui.plans.market.model.TestimonialOverview
import com.caltabex.hint.home.dashboard.ui.plans.market.server.model.IPlanDetailsListener
import com.caltabex.hint.home.dashboard.ui.plans.market.viewholders.PlanDetailsOverviewHolder
import com.caltabex.hint.home.dashboard.ui.plans.market.viewholders.PlanDetailsReferenceHolder
import com.caltabex.hint.home.dashboard.ui.plans.market.viewholders.PlanDetailsWhatYouGetHolder
import com.caltabex.hint.home.dashboard.ui.plans.market.viewholders.PlanMealsOverviewHolder
import com.caltabex.hint.home.dashboard.ui.plans.market.viewholders.TestimonialOverviewHolder

class PlanDetailsAdapter(private val planDetailsListener: IPlanDetailsListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Replacing the list diffs old against new with GenericDiffCallback when both are non-null,
     * without move detection; going from null to a list, or from a list to null, falls back to a
     * full notifyDataSetChanged.
     */
    var items: List<IPlanDetailsItem>? = null
        set(value) {
            val oldList = items
            val newList = value
            // The backing field is set before updates are dispatched, so any callbacks run during
            // the dispatch already read the new list through getItem.
            field = value
            if (oldList != null && newList != null) {
                DiffUtil.calculateDiff(GenericDiffCallback(oldList, newList), false).dispatchUpdatesTo(this)
            } else {
                notifyDataSetChanged()
            }
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // viewType is the layout id returned by getItemViewType; the -1 it returns for a null or
        // unrecognised item lands in the throwing else branch.
        return when (viewType) {
            R.layout.layout_plan_details_overview -> PlanDetailsOverviewHolder(parent)
            R.layout.layout_plan_details_what_you_get -> PlanDetailsWhatYouGetHolder(parent)
            R.layout.layout_plan_meals_overview -> PlanMealsOverviewHolder(parent)
            R.layout.layout_reference_plan_details -> PlanDetailsReferenceHolder(parent)
            R.layout.layout_testimonial_overview -> TestimonialOverviewHolder(parent)
            else -> throw IllegalStateException("Not supported ViewHolder ${viewType}")
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = getItem(position)
        // Each cast holds because the holder was created from the view type of the item at this
        // same position; the when has no else, so a holder of any other type is left unbound.
        when (holder) {
            is PlanDetailsOverviewHolder -> holder.bind(item as PlanDetailsOverview)
            is PlanDetailsWhatYouGetHolder -> holder.bind(item as PlanDetailsWhatYouGet)
            is PlanMealsOverviewHolder -> holder.bind(item as PlanMealsOverview)
            is TestimonialOverviewHolder -> holder.bind(item as TestimonialOverview)
            is PlanDetailsReferenceHolder -> holder.bind(item as PlanDetailsReference)
        }
    }

    override fun getItemCount(): Int {
        return items?.size ?: 0
    }

    override fun getItemViewType(position: Int) : Int {
        val item = getItem(position)
        // Adding a new item kind requires a branch here, a matching case in onCreateViewHolder and
        // one in onBindViewHolder.
        return when {
            item is PlanDetailsOverview -> R.layout.layout_plan_details_overview
            item is PlanDetailsWhatYouGet -> R.layout.layout_plan_details_what_you_get
            item is PlanMealsOverview -> R.layout.layout_plan_meals_overview
            item is TestimonialOverview -> R.layout.layout_testimonial_overview
            item is PlanDetailsReference -> R.layout.layout_reference_plan_details
            else -> -1
        }
    }

    /**
     * Returns null instead of throwing when there is no list or the position is out of range, for
     * example position 5 on a three-item list.
     */
    private fun getItem(position: Int): IPlanDetailsItem? {
        // The local copy lets the smart cast to non-null apply and keeps the bounds check and the
        // read on the same list.
        val items = items
        return if (items != null && position >= 0 && position < items.size) {
            items[position]
        } else {
            null
        }
    }

}
