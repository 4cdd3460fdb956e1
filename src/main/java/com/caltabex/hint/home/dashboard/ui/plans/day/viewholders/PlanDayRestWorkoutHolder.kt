/*
 * Shows a fixed row for a plan day without workouts; it has no bind method, so the inflated layout
 * is shown as is.
 */
package com.caltabex.hint.home.dashboard.ui.plans.day.viewholders

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.caltabex.hint.R

import kotlinx.android.extensions.LayoutContainer

class PlanDayRestWorkoutHolder(parent: ViewGroup) :
    RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context)
            .inflate(
                type,
                parent, false
            )
    ), LayoutContainer {

    override val containerView: View?
        get() = itemView

    companion object {
        /**
         * The layout id also serves as the view type.
         */
        private const val layout = R.layout.layout_plan_day_no_workouts
        const val type = layout
    }
}
