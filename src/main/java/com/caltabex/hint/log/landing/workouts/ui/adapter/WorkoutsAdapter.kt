/*
 * Shows a flat list of workout rows in a RecyclerView, using AsyncListDiffer to diff each
 * submitted list off the main thread. Each row is a WorkoutsViewHolder that forwards taps to the
 * listener given to the constructor. setItems feeds the differ, and getItemCount, getItem and
 * getItems all read its currentList, so the adapter keeps no list of its own. Every position has
 * the same view type.
 */
package com.caltabex.hint.log.landing.workouts.ui.adapter

import android.view.ViewGroup
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.caltabex.hint.R
import com.caltabex.hint.common.ui.IDiffCompare
import com.caltabex.hint.log.landing.workouts.ui.model.WorkoutsListItem
import com.caltabex.hint.log.landing.workouts.ui.viewholders.WorkoutsViewHolder

class WorkoutsAdapter(
    private val workoutsListener: WorkoutSelectedListener,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Items must implement IDiffCompare so the diff callback can hand identity and content checks
     * to the items themselves.
     */
    interface IWorkoutItem : IDiffCompare

    private val asyncListDiffer: AsyncListDiffer<IWorkoutItem> =
        AsyncListDiffer<IWorkoutItem>(
            this,
            object : DiffUtil.ItemCallback<IWorkoutItem>() {
                // Identity check comes from the item; only pairs judged the same are then passed
                // to areContentsTheSame to decide whether a row is rebound.
                override fun areItemsTheSame(
                    oldItem: IWorkoutItem,
                    newItem: IWorkoutItem
                ): Boolean =
                    oldItem.areItemsSame(newItem)

                override fun areContentsTheSame(oldItem: IWorkoutItem, newItem: IWorkoutItem): Boolean =
                    newItem.areContentsSame(oldItem)
            },
        )

    fun setItems(list: ArrayList<IWorkoutItem>) {
        // The diff runs in the background, and currentList keeps the old items until the result is
        // applied; resubmitting the same list instance is ignored by AsyncListDiffer.
        asyncListDiffer.submitList(list)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return WorkoutsViewHolder(parent, workoutsListener)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = getItem(position)
        (holder as WorkoutsViewHolder).bind(item as WorkoutsListItem)
    }

    override fun getItemCount(): Int {
        return asyncListDiffer.currentList.size
    }

    private fun getItem(position: Int): IWorkoutItem? {
        // Valid indices are 0 until size; anything else yields null.
        return if (position >= 0 && position < asyncListDiffer.currentList.size)
            asyncListDiffer.currentList[position]
        else
            null
    }

    fun getItems(): List<IWorkoutItem> = asyncListDiffer.currentList

    override fun getItemViewType(position: Int): Int {
        // The layout resource id serves as the single view type; onCreateViewHolder does not look
        // at it.
        return R.layout.workout_item_layout
    }
}
