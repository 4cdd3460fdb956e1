/*
 * Renders one selectable workout row for an edit list. The constructor inflates the row into the
 * given parent without attaching it, and bind fills the checkbox, title, optional details and a
 * rounded image. A tap anywhere on the row flips the checkbox and reports the last bound item,
 * with its new checked state, to the optional listener.
 */
package com.caltabex.hint.workoutssummary.ui

import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.caltabex.hint.R
import com.caltabex.hint.common.ui.RoundedCornersTransformation
import com.caltabex.hint.log.landing.workouts.ui.model.WorkoutsListItem

import kotlinx.android.extensions.LayoutContainer

class WorkoutsEditViewHolder(
    parent: ViewGroup,
    private val listener: WorkoutSummaryEditListener?
) : RecyclerView.ViewHolder(
    LayoutInflater.from(parent.context).inflate(
        layout,
        parent,
        false
    )
), LayoutContainer {

    /**
     * Null until the first bind, so a click before then only toggles the box and reports nothing.
     */
    private var workoutsListItem: WorkoutsListItem? = null
    private val requiredDimen: Int = itemView.context.resources.getDimensionPixelSize(R.dimen.recipe_logo_dimen)

    init {
        itemView.setOnClickListener {
            // Toggling first means isChecked below is already the new state; for example, tapping
            // an unchecked row reports true.
            itemView.findViewById<CheckBox>(R.id.edit_meal_summary_check_box).toggle()
            workoutsListItem?.let {
                listener?.onWorkoutSelected(it, itemView.findViewById<CheckBox>(R.id.edit_meal_summary_check_box).isChecked)
            }
        }
    }

    override val containerView: View?
        get() = itemView

    fun bind(workoutsListItem: WorkoutsListItem, isSelected: Boolean) {
        this.workoutsListItem = workoutsListItem
        itemView.findViewById<CheckBox>(R.id.edit_meal_summary_check_box).isChecked = isSelected
        itemView.findViewById<TextView>(R.id.workout_title).text = workoutsListItem.workoutName

        // Null or empty descriptions hide the details line. The else branch must restore VISIBLE
        // because a reused row may have been hidden by an earlier item.
        if (workoutsListItem.description.isNullOrEmpty()) {
            itemView.findViewById<TextView>(R.id.workout_details).visibility = GONE
        } else {
            itemView.findViewById<TextView>(R.id.workout_details).visibility = VISIBLE
            itemView.findViewById<TextView>(R.id.workout_details).text = workoutsListItem.description
        }

        // Glide shows the small default workout image while loading and when imageUrl is null.
        Glide.with(itemView.context)
            .load(workoutsListItem.imageUrl)
            .apply(RequestOptions.bitmapTransform(RoundedCornersTransformation(requiredDimen, requiredDimen, 10, 0)))
            .placeholder(R.drawable.ic_workout_default_image_small)
            .fallback(R.drawable.ic_workout_default_image_small)
            .into(itemView.findViewById(R.id.workout_image))
    }

    companion object {

        private val layout = R.layout.workout_edit_item_layout

        /**
         * Public view-type value, equal to the row's layout resource id.
         */
        val type = layout
    }
}
