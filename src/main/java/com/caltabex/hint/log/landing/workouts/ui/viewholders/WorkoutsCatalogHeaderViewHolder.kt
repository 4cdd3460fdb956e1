/*
 * Inflates the catalog header row into a RecyclerView holder and sets its header text on bind. It
 * exposes itemView as the LayoutContainer view so synthetic view lookups resolve.
 */
package com.caltabex.hint.log.landing.workouts.ui.viewholders

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.caltabex.hint.R

import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.item_workouts_catalog_header.view.*

internal class WorkoutsCatalogHeaderViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
    LayoutInflater.from(parent.context).inflate(layout, parent, false)
), LayoutContainer {
    override val containerView: View?
        get() = itemView

    fun bind(headerName:String) {
        itemView.workouts_catalog_header.text = headerName
    }

    companion object{
        private const val layout = R.layout.item_workouts_catalog_header
        /**
         * The view type shares the layout resource id, so an adapter can match this holder to its
         * layout.
         */
        const val type = R.layout.item_workouts_catalog_header
    }
}
