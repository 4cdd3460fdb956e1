/*
 * Shows a mixed day list of section headers, recipe rows, workout rows and rest-day rows in one
 * RecyclerView. Each item's class picks a layout resource id in getItemViewType, and that id is
 * used as the view type that onCreateViewHolder maps back to a holder. List changes go through
 * ListAdapter, which diffs old and new lists with DIFF_CALLBACK. The same current list is handed
 * to the sticky-header library through getAdapterData.
 */
package com.caltabex.hint.home.dashboard.ui.plans.day

import android.view.ViewGroup

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import com.brandongogetap.stickyheaders.exposed.StickyHeaderHandler
import com.caltabex.hint.R
import com.caltabex.hint.common.ui.IDiffCompare
import com.caltabex.hint.home.dashboard.ui.plans.day.model.IPlanDayItem
import com.caltabex.hint.home.dashboard.ui.plans.day.model.PlanDayHeaderClickListener
import com.caltabex.hint.home.dashboard.ui.plans.day.model.PlanDayItemHeader
import com.caltabex.hint.home.dashboard.ui.plans.day.model.PlanDayRestWorkoutItem
import com.caltabex.hint.home.dashboard.ui.plans.day.viewholders.PlanDayHeaderHolder
import com.caltabex.hint.home.dashboard.ui.plans.day.viewholders.PlanDayRestWorkoutHolder
import com.caltabex.hint.log.landing.workouts.ui.adapter.WorkoutSelectedListener
import com.caltabex.hint.log.landing.workouts.ui.model.WorkoutsListItem
import com.caltabex.hint.log.landing.workouts.ui.viewholders.WorkoutsViewHolder
import com.caltabex.hint.log.suggestions.RecipeSuggestionViewHolder
import com.caltabex.hint.log.suggestions.SuggestionDetailsClickedListener
import com.caltabex.hint.log.suggestions.model.RecipeSuggestionUiModel

/**
 * Comparison is delegated to the old item, and the new item is cast to IDiffCompare, so every
 * submitted item must implement that interface or the diff throws.
 */
private val DIFF_CALLBACK = object : DiffUtil.ItemCallback<IPlanDayItem>() {
    override fun areItemsTheSame(oldItem: IPlanDayItem, newItem: IPlanDayItem): Boolean {
        return oldItem.areItemsSame(newItem as IDiffCompare)
    }

    // DiffUtil asks this only for pairs that areItemsTheSame already matched; false makes the row
    // rebind.
    override fun areContentsTheSame(oldItem: IPlanDayItem, newItem: IPlanDayItem): Boolean {
        return oldItem.areContentsSame(newItem as IDiffCompare)
    }
}

/**
 * The three listeners are only passed on to the holders created below; a null workout listener is
 * handed to WorkoutsViewHolder unchanged.
 */
class PlanDayAdapter(
    private val planDayHeaderClickListener: PlanDayHeaderClickListener,
    private val planDayMealClickListener: SuggestionDetailsClickedListener,
    private val workoutSelectedListener: WorkoutSelectedListener?,

    ) :
    ListAdapter<IPlanDayItem, RecyclerView.ViewHolder>(
        DIFF_CALLBACK
    ), StickyHeaderHandler {


    /**
     * submitList diffs against the current list and applies the changes; passing the same list
     * instance again is ignored, so callers should send a new list.
     */
    fun setItem(items: List<IPlanDayItem>) {
        submitList(items)
    }

    /**
     * The view type is a layout id, so these cases must stay in step with getItemViewType; the -1
     * it returns for an unknown item class ends in the exception below.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        when (viewType) {
            R.layout.layout_plan_day_header -> PlanDayHeaderHolder(parent, planDayHeaderClickListener)
            R.layout.suggestions_item_recipe_layout -> {
                RecipeSuggestionViewHolder(
                    parent,
                    null,
                    planDayMealClickListener,
                    null
                )
            }
            R.layout.workout_item_layout -> WorkoutsViewHolder(parent, workoutSelectedListener)
            R.layout.layout_plan_day_no_workouts -> PlanDayRestWorkoutHolder(parent)
            else -> throw IllegalStateException("Not supported ViewHolder $viewType")
        }

    /**
     * The casts rely on the getItemViewType pairing, e.g. a PlanDayItemHeader gets
     * layout_plan_day_header and so a PlanDayHeaderHolder. PlanDayRestWorkoutHolder matches no
     * branch and is never bound.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = getItem(position)
        when (holder) {
            is WorkoutsViewHolder -> holder.bind(item as WorkoutsListItem)
            is PlanDayHeaderHolder -> holder.bind(item as PlanDayItemHeader)
            is RecipeSuggestionViewHolder -> holder.bind(item as RecipeSuggestionUiModel)
        }
    }

    /**
     * Order of checks decides the type when an item matches more than one class; the first match
     * wins.
     */
    override fun getItemViewType(position: Int): Int {
        val item = getItem(position)
        return when {
            item is WorkoutsListItem -> R.layout.workout_item_layout
            item is PlanDayItemHeader -> R.layout.layout_plan_day_header
            item is RecipeSuggestionUiModel -> R.layout.suggestions_item_recipe_layout
            item is PlanDayRestWorkoutItem -> R.layout.layout_plan_day_no_workouts
            else -> -1
        }
    }

    /**
     * Returns the same list the adapter displays, so positions the sticky-header handler reads
     * match adapter positions.
     */
    override fun getAdapterData(): List<*> {
        return currentList
    }
}
