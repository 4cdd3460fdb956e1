/*
 * Inflates a workout row, fills in its title, optional description and image from a
 * WorkoutsListItem, and reports taps to an optional listener. The click handler is set once in
 * init but reads the item stored by the latest bind, so a recycled holder reports whatever it
 * currently shows.
 */
package com.caltabex.hint.log.landing.workouts.ui.viewholders

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.caltabex.hint.R
import com.caltabex.hint.common.ui.RoundedCornersTransformation
import com.caltabex.hint.log.landing.workouts.ui.adapter.WorkoutSelectedListener
import com.caltabex.hint.log.landing.workouts.ui.model.WorkoutsListItem

import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.workout_item_layout.view.*

internal class WorkoutsViewHolder(parent: ViewGroup, private val listener: WorkoutSelectedListener?) : RecyclerView.ViewHolder(
    LayoutInflater.from(parent.context).inflate(layout, parent, false)
), LayoutContainer {
    // Null until the first bind; while it is null, taps are ignored.
    private var workoutsListItem: WorkoutsListItem? = null

    // Read once per holder and reused for every image transform.
    private val requiredDimen: Int =
            itemView.context.resources.getDimensionPixelSize(R.dimen.recipe_logo_dimen)

    init {
        itemView.setOnClickListener {
            workoutsListItem?.let {
                listener?.onWorkoutSelected(it, itemView.transformationLayout)
            }
        }
    }

    override val containerView: View?
        get() = itemView

    fun bind(workoutsListItem: WorkoutsListItem) {
        this.workoutsListItem = workoutsListItem
        itemView.workout_title.text = workoutsListItem.workoutName
        // A null or empty description hides the details view with GONE so it takes no space. A
        // non-empty one sets VISIBLE again, which a recycled holder needs after an earlier hide.
        if(workoutsListItem.description.isNullOrEmpty()){
            itemView.workout_details.visibility = View.GONE
        }else{
            itemView.workout_details.visibility = View.VISIBLE
            itemView.workout_details.text = workoutsListItem.description
        }
        val options = RequestOptions
            .bitmapTransform(RoundedCornersTransformation(requiredDimen, requiredDimen, 10, 0))

        // Glide shows the small default drawable while loading and when imageUrl is null, then
        // applies the rounded-corners transform to the loaded image.
        Glide.with(itemView.context).load(workoutsListItem.imageUrl)
            .apply(options)
            .placeholder(R.drawable.ic_workout_default_image_small)
            .fallback(R.drawable.ic_workout_default_image_small)
            .into(itemView.workout_image)
    }

    companion object{
        private const val layout = R.layout.workout_item_layout
        const val type = R.layout.workout_item_layout
    }
}
