/*
 * Displays a workout catalog as one flattened RecyclerView list: each group yields a header row
 * followed by one row per workout. The adapter holds the full catalog and a filtered copy;
 * setCatalog sets both, and filter rebuilds only the copy from the full one. Item count, view type
 * and binding all walk the filtered groups in order to turn a position into a header or a workout.
 * Workout rows send taps to the listener passed to WorkoutsViewHolder.
 */
package com.caltabex.hint.log.landing.workouts.ui.adapter

import android.util.Log
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.caltabex.hint.log.landing.workouts.server.model.WorkoutsCatalogData
import com.caltabex.hint.log.landing.workouts.ui.model.WorkoutsListItem
import com.caltabex.hint.log.landing.workouts.ui.viewholders.WorkoutsCatalogHeaderViewHolder
import com.caltabex.hint.log.landing.workouts.ui.viewholders.WorkoutsViewHolder

class WorkoutsCatalogAdapter(
    private val workoutsListener: WorkoutSelectedListener,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Source for every filter pass, so a new query starts from the full catalog instead of
     * narrowing the previous result.
     */
    private var originalCatalog: WorkoutsCatalogData? = null
    /**
     * The rows actually shown; while null, getItemCount returns zero.
     */
    private var filteredCatalog: WorkoutsCatalogData? = null

    companion object {
        private const val TYPE_HEADER = 0
        private const val TYPE_WORKOUT = 1
    }

    fun setCatalog(catalog: WorkoutsCatalogData) {
        originalCatalog = catalog
        filteredCatalog = catalog
        // No diff is computed, so the whole list is redrawn.
        notifyDataSetChanged()
    }

    fun filter(query: String) {
        // Example: "  Run " becomes "run" and matches "Morning Run"; a blank query restores the
        // unfiltered catalog.
        val q = query.trim().lowercase()

        filteredCatalog =
            if (q.isEmpty()) {
                originalCatalog
            } else {
                originalCatalog?.copy(
                    workoutGroups =
                        originalCatalog?.workoutGroups
                            ?.mapNotNull { group ->
                                val filteredWorkouts =
                                    group?.workouts
                                        ?.filter { workout ->
                                            workout.workoutName.contains(q, ignoreCase = true)
                                        }.orEmpty()

                                // Groups with no matching workouts are removed by mapNotNull, so
                                // their headers disappear as well.
                                if (filteredWorkouts.isNotEmpty()) {
                                    group?.copy(workouts = filteredWorkouts)
                                } else {
                                    null
                                }
                            }.orEmpty(),
                )
            }
        Log.d("WorkoutsCatalogAdapter", "filter: $query, $filteredCatalog")
        notifyDataSetChanged()
    }

    override fun getItemViewType(position: Int): Int {
        // Example with groups of 2 and 3 workouts: 0 is a header, 1–2 are workouts, 3 is a header
        // and 4–6 are workouts; after each group currentPos points at the next header.
        var currentPos = 0
        filteredCatalog?.workoutGroups?.forEach { group ->
            if (position == currentPos) return TYPE_HEADER
            currentPos += 1 + (group?.workouts?.size ?: 0)
            if (position < currentPos) return TYPE_WORKOUT
        }
        // Reached when the position lies past the last row or no catalog is set.
        throw IllegalArgumentException("Invalid position: $position")
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int,
    ): RecyclerView.ViewHolder =
        if (viewType == TYPE_HEADER) {
            WorkoutsCatalogHeaderViewHolder(parent)
        } else {
            WorkoutsViewHolder(parent, workoutsListener)
        }

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int,
    ) {
        // This uses the same walk as getItemViewType. A workout's index is its position minus the
        // group's first workout position, currentPos minus the group size. Example: with groups of
        // 2 and 3, position 5 gives currentPos 7, so the index is 5 − (7 − 3) = 1.
        var currentPos = 0
        filteredCatalog?.workoutGroups?.forEach { group ->
            if (position == currentPos) {
                (holder as WorkoutsCatalogHeaderViewHolder).bind(group?.groupName ?: "")
                return
            }
            currentPos += 1 + (group?.workouts?.size ?: 0)
            if (position < currentPos) {
                (holder as WorkoutsViewHolder).bind(
                    group?.workouts?.get(position - (currentPos - group.workouts!!.size)) as WorkoutsListItem,
                )
                return
            }
        }
    }

    /**
     * Each non-null group adds one header plus its workouts, and null groups add nothing. Example:
     * groups of 2 and 3 give 7.
     */
    override fun getItemCount(): Int =
        filteredCatalog?.workoutGroups?.sumOf { group ->
            group?.let { 1 + (it.workouts?.size ?: 0) } ?: 0
        } ?: 0
}
